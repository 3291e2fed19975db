package common.lib.listener;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

/** 
 * @ className : OrientationCallbackListener
 * @ description : 화면이 회전 하면서 변경된 스크린의 상태를 callback해준다
 */
public class OrientationCallbackListener {
	
	/** 
	 * @ className : OrientationCallback
	 * @ description : orientation 변경 시 호출되는 callback
	 */
	public interface OrientationCallback {
		void orientationChanged(ORIENTATION_TYPE type);
	}
	
	public enum ORIENTATION_TYPE {
		PORTRAINT(1),
		LANDSCAPE(2),
		REVERSE_PORTRAINT(3),
		REVERSE_LANDSCAPE(4);
		
		private int value;
		
		ORIENTATION_TYPE(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
		
		/**
		 * Any value outside 1 to 4, such as 0 or 5, falls back to PORTRAINT.
		 */
		public static ORIENTATION_TYPE orientationTypeFromInt(int value) {
			switch (value) {
			case 1:
				return ORIENTATION_TYPE.PORTRAINT;		
			case 2:
				return ORIENTATION_TYPE.LANDSCAPE;
			case 3:
				return ORIENTATION_TYPE.REVERSE_PORTRAINT;
			case 4:
				return ORIENTATION_TYPE.REVERSE_LANDSCAPE;
			default:
				return ORIENTATION_TYPE.PORTRAINT;
			}
		}
	}
	
	private OrientationEventListener listener;
	
	private Context context;
	private OrientationCallback callbackListener;

	/**
	 * Stays null until the first reading inside a known range arrives.
	 */
	private ORIENTATION_TYPE type;
	
	
	public OrientationCallbackListener(Context context, OrientationCallback cb) {		
		this.context = context;
		callbackListener = cb;
	}
	
	/** 
	 * @ exception
	 * @ description 정상적으로 루프를 활성화 시킨다. 단말이 orientation을 detect할 수 없을 경우 exception을 
	 * throw한다. 따라서, exception을 handling 반드시 해주어야 한다.
	 */
	public void enableListener() throws Exception {
		// A listener enabled before is stopped first, so none stays registered unreachable.
		disableListener();
		listener = new OrientationEventListener(this.context, SensorManager.SENSOR_DELAY_NORMAL) {
			
			@Override
			public void onOrientationChanged(int orientation) {
				// The first reading only records the type, because type is still null, so no
				// callback fires for it.
				boolean isChanged = false;
				
				// 최초 감지 시에는 callback 하지 않고, 이전 상태와 달라졌을 때만 callback 한다
				if ((orientation <= 45 && orientation >= 0) || (orientation <= 359 && orientation >= 316)) {
					isChanged = (type != null && type != ORIENTATION_TYPE.PORTRAINT);
					type = ORIENTATION_TYPE.PORTRAINT;
				} else if ((orientation <= 225 && orientation >= 136)) {
					isChanged = (type != null && type != ORIENTATION_TYPE.REVERSE_PORTRAINT);
					type = ORIENTATION_TYPE.REVERSE_PORTRAINT;
				} else if ((orientation <= 315 && orientation >= 226)) {
					isChanged = (type != null && type != ORIENTATION_TYPE.LANDSCAPE);
					type = ORIENTATION_TYPE.LANDSCAPE;
				} else if ((orientation <= 135 && orientation >= 46)) {
					isChanged = (type != null && type != ORIENTATION_TYPE.REVERSE_LANDSCAPE);
					type = ORIENTATION_TYPE.REVERSE_LANDSCAPE;
				}
				
				if (isChanged && callbackListener != null) {
					callbackListener.orientationChanged(type);
				}
			}
		};

		// The listener is started only when a sensor can report orientation. Otherwise it is
		// created but never enabled, and the caller must handle the exception.
		if (listener.canDetectOrientation()) {
			listener.enable();
		} else {
			throw new Exception("cann't detect orientation");
		}		
	}
	
	/** 
	 * @ description 루프를 종료 시킨다. 생성한 루프를 어디서든 중지 시킬 수 있도록 변수를 reset해준다.
	 */
	public void disableListener() {
		if (listener != null) {
			listener.disable();
			listener = null;			
		}
	}
	
	/** 
	 * @ param cb
	 * @ description orientation이 변경될 경우를 처리할 callback을 등록한다.
	 */
	public void enableCallback(OrientationCallback cb) {
		callbackListener = cb;
	}
	
	/** 
	 * @ description callback 을 disable 시킨다. callback을 reset한다.
	 */
	public void disableCallback() {
		if (callbackListener != null) {
			callbackListener = null;
		}
	}
	
	/** 
	 * @ return ORIENTATION_TYPE
	 * @ description 가장 마지막에 변경된 상태를 반환한다.
	 */
	public ORIENTATION_TYPE getType() {
		return type;
	}
}
