/*
 * Plays an animated GIF: setGifImageFile records the file, and drawGif then decodes it into a
 * Movie and triggers a draw. onDraw picks the frame from the elapsed time, scales it to fill the
 * view and calls invalidate to keep redrawing, and it draws nothing until drawGif has succeeded.
 */
package common.lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.view.View;
import android.widget.ImageView;

import common.lib.utility.ImageCalculator;
import common.lib.utility.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class GifView extends View {
	private File gifImage;
	private InputStream inputStream;
	private Movie movie;
	
	private Context ctx = null;

	private long gifStart = 0;

	public GifView(Context c) {
		super(c);
		
		// 외부에서 접근 가능하도록 포커스를 지정
		setFocusable(true);
		
		ctx = c;
		
		setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// gifStart is set on the first draw, even while no movie is loaded, so playback time
		// counts from that first draw.
		long now = System.currentTimeMillis();
		// 처음 실행시 gifStart 초기화
		// gifStart : 처음 실행한 시간을 저장
		if (gifStart == 0)
			gifStart = now;
		if (movie != null) {

			int duration = movie.duration(); // gif 애니메이션 시간 구함(ms단위)
			if (duration == 0) {
				duration = 1000;
			}
			// 재생을 위해 시간을 나머지 연산 : ms(애니메이션 시간), now-gifStart(재생한 시간)
			int relTime = (int) ((now - gifStart) % duration);
			movie.setTime(relTime);

			int w = getWidth();
			int h = getHeight();
			int movieW = movie.width();
			int movieH = movie.height();
			
			ImageCalculator calc = null;
			
			try {
				calc = new ImageCalculator(ImageView.ScaleType.CENTER_CROP, movieW, movieH, w, h);
				Util.logTest(calc.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (calc != null) {
				// The scale factors map the movie's own size onto the CENTER_CROP size, and
				// translating by the negative start offsets pushes the cropped overflow outside
				// the view.
				float scaleX = ((float) (calc.getResizedImageWidth()) / movieW);
				float scaleY = ((float) (calc.getResizedImageHeight()) / movieH);
				canvas.scale(scaleX, scaleY);
				Util.logTest("scale = " + ((float) (calc.getResizedImageWidth()) / movieW) + ", " + ((float) (calc.getResizedImageHeight()) / movieH));
				canvas.translate(-calc.getImgStartX(), -calc.getImgStartY());
				Util.logTest("translate = " + (-calc.getImgStartX()) + ", " + (-calc.getImgStartY()));
			} else {
				float scale;
				if (movie.height() > getHeight() || movie.width() > getWidth()) {
					scale = 1f / (Math.min(canvas.getHeight() / movie.height(), canvas.getWidth() / movie.width())) + 0.25f;
				} else {
					scale = Math.min(canvas.getHeight() / movie.height(), canvas.getWidth() / movie.width());
				}
				canvas.scale(scale, scale);
				// The translation is in scaled units, hence the division; a view width of 400, a
				// scale of 2 and a movie width of 100 give an x shift of 50.
				canvas.translate(((float) (getWidth()) / scale - (float) movie.width()) / 2, ((float) (getHeight()) / scale - (float) movie.height()) / 2);
			}
			
			movie.draw(canvas, 0, 0);
			// Requesting another draw from inside onDraw keeps the animation running for as long
			// as a movie is set.
			invalidate();
			
		}
	}

	public void setGifImageFile(File gifImg) {
		gifImage = gifImg;
	}

	public void drawGif() throws Exception {
		inputStream = new FileInputStream(gifImage);
		movie = Movie.decodeStream(inputStream);
		invalidate(); // 화면을 갱신
	}
}
