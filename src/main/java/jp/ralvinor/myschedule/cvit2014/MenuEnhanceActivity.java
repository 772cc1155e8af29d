/*
 * Shows a list whose rows pair text_[i] with the drawable ICON[i]. Subclasses must fill both
 * arrays before calling super.onCreate, and ICON needs at least as many entries as text_.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.app.ListActivity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

/**
 * アイコンと文字のメニュー一覧(サブクラスが onCreate の前に ICON と text_ を設定する)
 * @access public
 */
public class MenuEnhanceActivity extends ListActivity {

	/** 各行のアイコン */
	protected int[] ICON;
	/** 各行の文字 */
	protected String[] text_;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(this, R.layout.list_item_icon_text, R.id.text, text_) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				((ImageView) view.findViewById(R.id.icon)).setImageBitmap(BitmapFactory.decodeResource(getResources(), ICON[position]));
				return view;
			}
		});
	}
}
