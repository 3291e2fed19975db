/*
 * Shows a list of downloaded files in a RecyclerView, one row per file. Each row shows the file
 * name taken from the stored path, the stored date text, and an icon chosen from the file's
 * extension. Row clicks, long clicks and share-button clicks go to three listeners supplied at
 * construction, and each listener receives a view rather than a position. The list is held by
 * reference, so the caller must use the adapter's notify methods after changing it.
 */
package kr.co.i2l.platform2.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import common.lib.utility.SystemUtil;

import java.io.File;
import java.util.List;

import kr.co.i2l.platform2.R;
import kr.co.i2l.platform2.dao.DownloadFileBean;
import kr.co.i2l.platform2.listener.IRecyclerItemClickListener;

/**
 * Platform2 Inplants 아답터
 */
public class AdapterStorage extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	/**
	 * Used only to turn each file into a Uri while binding.
	 */
	private Context context = null;
	private IRecyclerItemClickListener mItemClickListener = null;						//리스트 클릭이벤트
	private IRecyclerItemClickListener mItemLongClickListener = null;					//리스트 롱클릭 이벤트
	private IRecyclerItemClickListener shareclickListener = null;					//공유 클릭 이벤트
	/**
	 * Rows are read from this list by position in onBindViewHolder and counted in getItemCount.
	 */
	private List<DownloadFileBean> ctInfos = null;							//Contents 정보 데이터
	
	/**
	 * The long-click and share listeners may be null, in which case their handlers are never
	 * installed.
	 */
	public AdapterStorage(Context c, List<DownloadFileBean> ctInfos, IRecyclerItemClickListener clickListener, IRecyclerItemClickListener longClickListener, IRecyclerItemClickListener sClickListener) {
		this.context = c;
		this.ctInfos = ctInfos;
		this.mItemClickListener = clickListener;
		this.mItemLongClickListener = longClickListener;
		this.shareclickListener = sClickListener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
		// attachToRoot is false because the RecyclerView attaches the row itself.
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.download_ct_item, viewGroup, false);
		ItemViewHolder holder = new ItemViewHolder(v);
		// Listeners are attached once per created holder here rather than in onBindViewHolder, so
		// recycled rows keep them without being set again.
		if(this.mItemLongClickListener != null) {
			v.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					mItemLongClickListener.onItemClick(view);
					// Returning true consumes the long press, so the plain click listener does not
					// also fire for it.
					return true;
				}
			});
		}
		if (this.shareclickListener != null) {
			holder.btnShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Passes the row's root view v, not the share button, so the share listener
					// gets the same view the click listeners get.
					shareclickListener.onItemClick(v);
				}
			});
		}
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mItemClickListener.onItemClick(view);
			}
		});
		
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		// The cast holds because onCreateViewHolder only ever creates ItemViewHolder.
		final AdapterStorage.ItemViewHolder holder = (AdapterStorage.ItemViewHolder) viewHolder;
		DownloadFileBean ctInfo = ctInfos.get(position);

		// Only the last path segment is shown, e.g. "/data/files/report.PDF" gives "report.PDF".
		holder.txtTitle.setText(new File(ctInfo.getPath()).getName());
		holder.txtTime.setText(ctInfo.getDate());
		File f = new File(ctInfo.getPath());
		// The extension is read from the Uri string that SystemUtil builds for the file.
		// MimeTypeMap gives an empty string when it finds none, and that case lands in default.
		String extension = MimeTypeMap.getFileExtensionFromUrl(SystemUtil.getFileToUri(context, f).toString());
		MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

		// Lower-casing first lets "report.PDF" match "pdf" and show t_pdf. Several extensions
		// share one icon (ppt/pptx, xls/xlsx, alz/zip/gz/jar), and anything unlisted, including an
		// empty extension, shows t_unknown.
		switch (extension.toLowerCase()) {
			case "hwp" : {
				holder.imgFileType.setImageResource(R.drawable.t_hwp);
			}
			break;
			case "doc" : {
				holder.imgFileType.setImageResource(R.drawable.t_doc);
			}
			break;
			case "docx" : {
				holder.imgFileType.setImageResource(R.drawable.t_docx);
			}
			break;
			case "ppt" : {
				holder.imgFileType.setImageResource(R.drawable.t_ppt);
			}
			break;
			case "pptx" : {
				holder.imgFileType.setImageResource(R.drawable.t_ppt);
			}
			break;
			case "xls" : {
				holder.imgFileType.setImageResource(R.drawable.t_xls);
			}
			break;
			case "xlsx" : {
				holder.imgFileType.setImageResource(R.drawable.t_xls);
			}
			break;
			case "txt" : {
				holder.imgFileType.setImageResource(R.drawable.t_txt);
			}
			break;
			case "gul" : {
				holder.imgFileType.setImageResource(R.drawable.t_txt);
			}
			break;
			case "rtf" : {
				holder.imgFileType.setImageResource(R.drawable.t_txt);
			}
			break;
			case "html" : {
				holder.imgFileType.setImageResource(R.drawable.t_html);
			}
			break;
			case "pdf" : {
				holder.imgFileType.setImageResource(R.drawable.t_pdf);
			}
			break;
			case "alz" : {
				holder.imgFileType.setImageResource(R.drawable.t_zip);
			}
			break;
			case "zip" : {
				holder.imgFileType.setImageResource(R.drawable.t_zip);
			}
			break;
			case "gz" : {
				holder.imgFileType.setImageResource(R.drawable.t_zip);
			}
			break;
			case "rar" : {
				holder.imgFileType.setImageResource(R.drawable.t_rar);
			}
			break;
			case "mp3" : {
				holder.imgFileType.setImageResource(R.drawable.t_audio);
			}
			break;
			case "aac" : {
				holder.imgFileType.setImageResource(R.drawable.t_audio);
			}
			break;
			case "ac3" : {
				holder.imgFileType.setImageResource(R.drawable.t_audio);
			}
			break;
			case "avi" : {
				holder.imgFileType.setImageResource(R.drawable.t_video);
			}
			break;
			case "mp4" : {
				holder.imgFileType.setImageResource(R.drawable.t_video);
			}
			break;
			case "jpg" : {
				holder.imgFileType.setImageResource(R.drawable.t_img);
			}
			break;
			case "bmp" : {
				holder.imgFileType.setImageResource(R.drawable.t_img);
			}
			break;
			case "gif" : {
				holder.imgFileType.setImageResource(R.drawable.t_img);
			}
			break;
			case "psd" : {
				holder.imgFileType.setImageResource(R.drawable.t_psd);
			}
			break;
			case "jpeg" : {
				holder.imgFileType.setImageResource(R.drawable.t_img);
			}
			break;
			case "tif" : {
				holder.imgFileType.setImageResource(R.drawable.t_img);
			}
			break;
			case "tiff" : {
				holder.imgFileType.setImageResource(R.drawable.t_img);
			}
			break;
			case "jar" : {
				holder.imgFileType.setImageResource(R.drawable.t_zip);
			}
			break;
			case "png" : {
				holder.imgFileType.setImageResource(R.drawable.t_img);
			}
			break;
			case "csv" : {
				holder.imgFileType.setImageResource(R.drawable.t_csv);
			}
			break;
			case "cvs" : {
				holder.imgFileType.setImageResource(R.drawable.t_csv);
			}
			break;
			case "mpeg" : {
				holder.imgFileType.setImageResource(R.drawable.t_video);
			}
			break;
			default : {
				holder.imgFileType.setImageResource(R.drawable.t_unknown);
			}
			break;
		}

	}

	@Override
	public int getItemCount() {
		// The row count follows the current list size, so the list must not be null.
		return this.ctInfos.size();
	}
	
	/**
	 * Holds the four child views, which are looked up once per inflated row rather than on every
	 * bind.
	 */
	private class ItemViewHolder extends RecyclerView.ViewHolder {
		ImageView imgFileType;
		TextView txtTitle;
		TextView txtTime;
		ImageView btnShare;
		
		public ItemViewHolder(View v) {
			super(v);
			imgFileType = (ImageView) v.findViewById(R.id.imgFileType);
			txtTitle = (TextView) v.findViewById(R.id.txtTitle);
			txtTime = (TextView) v.findViewById(R.id.txtTime);
			btnShare = (ImageView) v.findViewById(R.id.btnShare);
		}
	}
}
