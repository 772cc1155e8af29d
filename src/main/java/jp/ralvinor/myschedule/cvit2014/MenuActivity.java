/*
 * Shows a list of menu entries whose labels and targets come from two parallel string-array
 * resources, each row with an icon. Tapping a row opens its file. Names that MotokaUtil.isPdf
 * accepts are copied to external storage and handed to an outside PDF viewer. Others open in
 * WebViewActivity, with the title and file name as extras. The adapter reads rows through
 * protected hooks for count, text, text size and icon, so the arrays must be loaded in onCreate
 * before the list is shown.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.ralvinor.myschedule.cvit2014.util.MotokaUtil;
import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

public class MenuActivity extends ListActivity {

	/**
	 * Icon resource per row, indexed by list position. Every entry is the same note drawable
	 * mapped through ResourceConverter.convertId.
	 */
	private static final int[] ICON = { ResourceConverter
			.convertId(R.drawable.ic_note), ResourceConverter.convertId(R.drawable.ic_note),
			ResourceConverter.convertId(R.drawable.ic_note), ResourceConverter.convertId(R.drawable.ic_note),
			ResourceConverter.convertId(R.drawable.ic_note), ResourceConverter.convertId(R.drawable.ic_note),
			ResourceConverter.convertId(R.drawable.ic_note), ResourceConverter.convertId(R.drawable.ic_note),
			ResourceConverter.convertId(R.drawable.ic_note), ResourceConverter.convertId(R.drawable.ic_note),
			ResourceConverter.convertId(R.drawable.ic_note), ResourceConverter.convertId(R.drawable.ic_note),
			ResourceConverter.convertId(R.drawable.ic_note), ResourceConverter.convertId(R.drawable.ic_note),
			ResourceConverter.convertId(R.drawable.ic_note) };

	/**
	 * Row labels. text_[i] and file_[i] describe the same entry, and both are indexed by list
	 * position.
	 */
	private String[] text_ = null;
	private String[] file_ = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.session_list_view);

        // Stores the language from preferences in the shared static mode before the resource ids
        // below are converted.
        ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());
		text_ = getResources().getStringArray(ResourceConverter.convertId(R.array.ja_menuNames));
		file_ = getResources().getStringArray(ResourceConverter.convertId(R.array.ja_menuFiles));

		// The adapter's row count comes from text_, so the adapter is set only after the arrays
		// are loaded.
		setListAdapter(new EfficientAdapter(this));
    }

    @Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		super.onListItemClick(listView, v, position, id);

		// The file name alone picks the route: PDF names go to an outside viewer, anything else to
		// WebViewActivity.
		String filename = file_[position];
		if (MotokaUtil.isPdf(file_[position])) {
			showPdf(filename);
		} else {
			startSecondActivity(position);
		}
	}

	protected void startSecondActivity(int position) {
		Intent intent = new Intent(MenuActivity.this, WebViewActivity.class);
		intent.putExtra("title", text_[position]);
		intent.putExtra("file", file_[position]);
		startActivity(intent);
	}

	/**
	 * ファイルをコピー
	 * 
	 * @param infile
	 * @param outfile
	 * @throws IOException
	 */
	private void copyFile(File infile, File outfile) throws IOException {
	    InputStream fis = null;
	    OutputStream fos = null;

	    try
	    {
	        fis = new FileInputStream(infile);
	        fos = new FileOutputStream(outfile);

	        int size = 0;
	        byte[] buf = new byte[1024];
	        // Copies in 1024-byte chunks until read returns -1. For example, a 2500-byte file is
	        // written as 1024, 1024 and then 452 bytes.
	        while ((size = fis.read(buf)) > 0)
	        {
	            fos.write(buf, 0, size);
	        }
	    }
	    finally
	    {
	        // Closes both streams whether or not the copy threw, and any IOException still reaches
	        // the caller.
	        if (fis != null) fis.close();
	        if (fos != null) fos.close();
	    }
	}

	private void showPdf(String fileName) {
		File infile = new File(MyResources.getHtmlPath(this), fileName);
		// The pattern matches the trailing letters and digits of the package name; for a name
		// ending in .cvit2014 the match is cvit2014.
		File outdir = new File(Environment.getExternalStorageDirectory() + "/" + Common.extractMatchString("([a-zA-Z0-9]+)$", getPackageName()));
		File outfile = new File(outdir, fileName);

		// コピー準備
		outdir.mkdirs();
		// Removes an earlier copy so the file is written fresh from the source.
		if (outfile.exists()) {
			outfile.delete();
		}

		// コピー
		try {
			copyFile(infile, outfile);
		} catch (IOException e) {
			// On a failed copy, the dialog shows the exception message and the viewer is never
			// started.
			Common.showDialog(this, getString(ResourceConverter.convertId(R.string.ja_canNotCopyPdfFile)), e.getMessage());
			return;
		}

		// PDF表示
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + outfile.getPath()), "application/pdf");
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Raised when no installed app handles the PDF intent; it is reported in a dialog
			// rather than thrown.
			Common.showDialog(this, getString(ResourceConverter.convertId(R.string.ja_confirmApplicationTitle)),
					getString(ResourceConverter.convertId(R.string.ja_noInstallPdfApplication)));
		}
	}

	/**
	 * リストアダプター
	 */
	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		public int getCount() {
			return getListCount();
		}
		public Object getItem(int position) {
			return position;
		}
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Inflates a row only when no recycled view is passed in, and caches its text and icon
		 * views in a ViewHolder tag. Text and icon are set on every call because a recycled row
		 * still shows its previous entry.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Reuse convertView when it is not null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_icon_text, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.text.setText(getListText(position));
			setListTextSize(holder.text);
			// Decodes the icon bitmap again on each bind.
			holder.icon.setImageBitmap(BitmapFactory.decodeResource(getResources(), getListIcon(position)));
			return convertView;
		}
		class ViewHolder {
			TextView text;
			ImageView icon;
		}
	}

	/**
	 * Row count is the number of labels, so positions run from 0 to this value minus one.
	 */
	protected int getListCount() {
        return text_.length;
	}

	protected String getListText(int position) {
		return text_[position];
	}

	/**
	 * Empty here, so rows keep the text size from the layout.
	 */
	protected void setListTextSize(TextView text) {
	}

	protected int getListIcon(int position) {
		return ICON[position];
	}
}
