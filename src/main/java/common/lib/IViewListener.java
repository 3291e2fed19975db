package common.lib;

/**
 * Callback fired once a layout's measured size is known, for size-dependent work such as resizing.
 */
public interface IViewListener {

    /**
     * 레이아웃의 크기가 결정된 시점. size에 따라 resize등 추가 작업 시 실행한다.
     * @param width
     * @param height
     */
    void onDecidedSize(int width, int height);
}
