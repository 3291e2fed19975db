package common.lib.listener;

/**
 * @ className : CommonCallBackListener
 * @ description : 일반적인 callback 구현을 interface 화
 */
public interface CommonCallBackListener {
	/**
	 * @ description callback method. 특정 액션이 일어 난 후 처리 될 부분
	 */
	void onActionCallBack();
}
