/*
 * Shows the sessions that match search conditions passed in the launching Intent's extras.
 * onCreate runs the query from getSql once, keeps only the session primary keys in objects_, and
 * returns the match count to the caller as the "count" result extra. CustomAdapter.getView fills
 * each visible row by opening the database and querying the session, chair, affiliation and
 * bookmark data for that id. Tapping a row opens SessionInfoActivity with the id, and onRestart
 * rebinds the rows so database changes show on return. Subclasses can swap the layout and the
 * query through getLayout and getSql.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

public class SessionListActivity extends ListActivity{
	protected CustomAdapter customAdapater_;
	/**
	 * Holds only session ids, in query order; a row position indexes into it both for the adapter
	 * and for clicks.
	 */
	protected List<CustomData> objects_;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(getLayout());
		
		// Stored in the static LANGUAGE_MODE before any convertId call made by this screen.
		ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(getApplicationContext());
		
		TextView emptyView = (TextView)this.findViewById(android.R.id.empty);
		emptyView.setText(ResourceConverter.convertId(R.string.ja_noMatchDatas));
		
		// id群を取得
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
		SQLiteDatabase mDB = helper.getReadableDatabase();
		
		// Column 0 of each row is the session primary key selected by getSql; no arguments are
		// bound because every condition is written into the SQL text.
		Cursor cursor = mDB.rawQuery(getSql(), null);
		
		objects_ = new ArrayList<CustomData>();
				
		while(cursor.moveToNext()){
			CustomData item = new CustomData();
			item.setSessionId(cursor.getInt(0));
			objects_.add(item);
		}
		
		// Closed right after reading, because each row later opens its own connection in getView.
		cursor.close();
		mDB.close();
		
		// カスタムアダプター作成
		customAdapater_ = new CustomAdapter(this, 0, objects_);
		// セッションリスト表示
		setListAdapter(customAdapater_);
		
		// The caller gets the number of matches under "count", with RESULT_OK set even when the
		// list is empty.
		Intent data = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("count", objects_.size());
		data.putExtras(bundle);
		
		setResult(RESULT_OK, data);
	}
    
    protected int getLayout(){
    	return R.layout.session_list_view;
    }
    
    /**
     * Builds the search query from string extras; with no extras bundle every condition stays
     * empty, so all sessions that join to at least one presenter and one chair are returned.
     */
    protected String getSql(){
		String keisikiId = "";
		String nitteiId = "";
		String kaijoId = "";
		String sessionName = "";
		String sikaiName = "";
		String endaiName = "";
		String choshaName = "";
		String shozokuName = "";
		String shoroku = "";
		String kaisaibi = "";
		
		// 項目名を取得
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			keisikiId = extras.getString("keisikiId");
			nitteiId = extras.getString("nitteiId");
			kaijoId = extras.getString("kaijoId");
			sessionName = extras.getString("sessionName");
			sikaiName = extras.getString("sikaiName");
			endaiName = extras.getString("endaiName");
			choshaName = extras.getString("choshaName");
			shozokuName = extras.getString("shozokuName");
			shoroku = extras.getString("shoroku");
			kaisaibi = extras.getString("kaisaibi");
		}

		// DISTINCT is needed because the joins to presenters, chairs and affiliations give one row
		// per combination for a session; WHERE 1 lets each condition below start with AND.
		String sql = "SELECT DISTINCT trn_session.pk_trn_session " +
					 "FROM trn_endai " +
					 "INNER JOIN trn_chosha ON trn_endai.pk_trn_endai = trn_chosha.fk_trn_endai " +
					 "INNER JOIN trn_session ON trn_endai.fk_trn_session = trn_session.pk_trn_session " +
					 "INNER JOIN trn_sikai ON trn_session.pk_trn_session = trn_sikai.fk_trn_session " +
					 "LEFT OUTER JOIN trn_chosha_shozoku ON trn_endai.pk_trn_endai = trn_chosha_shozoku.fk_trn_endai " +
					 "WHERE 1";

		// Id filters skip null, empty and "0"; any other value goes through Long.parseLong, which
		// throws NumberFormatException on non-numeric text. Example: "3" appends " AND
		// fk_mst_keisiki=3".
		if(keisikiId != null && keisikiId.equals("") == false && keisikiId.equals("0") == false){
			sql += " AND fk_mst_keisiki=" + Long.parseLong(keisikiId);
		}

		if(nitteiId != null && nitteiId.equals("") == false && nitteiId.equals("0") == false){
			sql += " AND fk_mst_nittei=" + Long.parseLong(nitteiId);
		}

		if(kaijoId != null && kaijoId.equals("") == false && kaijoId.equals("0") == false){
			sql += " AND fk_mst_kaijo=" + Long.parseLong(kaijoId);
		}
		
		//氏名から全角スペース、半角スペースを除外して検索する
		if(choshaName != null && choshaName.equals("") == false){
			sql += " AND replace(replace(chosha_name,' ',''),'　','') LIKE '%" + escapeQuote(choshaName.replaceAll("　| ","")) + "%'";
		}
		
		if(sessionName != null && sessionName.equals("") == false){
			// Text filters are substring matches; the value is quote-escaped, but any % or _ in it
			// still act as LIKE wildcards.
			sql += " AND session_name LIKE '%" + escapeQuote(sessionName) + "%'";
		}
		
		if(endaiName != null && endaiName.equals("") == false){
			sql += " AND endai_name LIKE '%" + escapeQuote(endaiName) + "%'";
		}

		if(shozokuName != null && shozokuName.equals("") == false){
			sql += " AND shozoku_name LIKE '%" + escapeQuote(shozokuName) + "%'";
		}
		
		if(shoroku != null && shoroku.equals("") == false){
			sql += " AND shoroku LIKE '%" + escapeQuote(shoroku) + "%'";
		}
		
		//座長氏名から全角スペース、半角スペースを除外して検索する
		if(sikaiName != null && sikaiName.equals("") == false){
			sql += " AND replace(replace(trn_sikai.sikai_name,' ',''),'　','') LIKE '%" + escapeQuote(sikaiName.replaceAll("　| ","")) + "%'";
		}

		// 開催日が指定されている場合は開始日時順で模索
		if(kaisaibi != null && kaisaibi.equals("") == false){
			// kaisaibi only chooses the ordering here; it adds no filter condition.
			sql += " ORDER BY trn_session.start_time, trn_session.pk_trn_session";
		}else{	// 開催日が指定されていない場合はセッションID順で模索
			sql += " ORDER BY trn_session.pk_trn_session";
		}
		
		return sql;
    }

    // SQL文字列リテラル用にシングルクォートをエスケープする
    private String escapeQuote(String value){
    	// Doubling each quote keeps the value inside the SQL literal: O'Brien becomes O''Brien.
    	// Callers check for null first.
    	return value.replace("'", "''");
    }

    @Override
    protected void onListItemClick(ListView listView, View v, int position, long id) {
        // The position maps straight to objects_, the same list that backs the adapter.
        super.onListItemClick(listView, v, position, id);
        
        //アイテムのテキストを取得  
        String text = Integer.toString(objects_.get(position).getSessionId()); 
        
        //アイテム選択処理
        startSecondActivity(text);
    }
    
	// CustomAdapter開始
	class CustomAdapter extends ArrayAdapter<CustomData> {
        
        private LayoutInflater layoutInflater_;

        /**
         * The textViewResourceId argument is 0, because getView inflates session_list_row itself
         * instead of using an ArrayAdapter resource.
         */
        private CustomAdapter(Context context, int textViewResourceId, List<CustomData> objects) {
            super(context, textViewResourceId, objects);
            layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// A recycled row keeps its earlier text and visibility, so every field below is set
        	// again on each call.
        	CustomData item = getItem(position);
        	
        	if(convertView == null){
        		convertView =  layoutInflater_.inflate(R.layout.session_list_row, null);
        	}
        	
        	// データベースを開く
        	MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
        	// Each row opens its own database handle; it is passed to Common.hasShozoku and
        	// Bookmark.bookmarkStatus, so it stays open until after the bookmark lookup.
        	SQLiteDatabase mDB = helper.getReadableDatabase();
        	
  			// セッション情報を取得
  			String sql = "SELECT mst_keisiki.keisiki_name, trn_session.session_name, mst_kaijo.kaijo_name, " +
  						 "mst_nittei.kaisaibi, trn_session.start_time, trn_session.end_time, trn_session.kyosaisha_name " +
  						 "FROM trn_session " +
  						 "INNER JOIN mst_keisiki ON trn_session.fk_mst_keisiki = mst_keisiki.pk_mst_keisiki " +
  						 "INNER JOIN mst_nittei ON trn_session.fk_mst_nittei = mst_nittei.pk_mst_nittei " +
  						 "INNER JOIN mst_kaijo ON trn_session.fk_mst_kaijo = mst_kaijo.pk_mst_kaijo " + 
  						 "WHERE trn_session.pk_trn_session=?";
  			
  			Cursor cursor = mDB.rawQuery(sql, new String[]{Integer.toString(item.getSessionId())});
  			
  			// 先頭行へ移動
  			cursor.moveToNext();

  			// 形式
  			TextView textViewKeisiki = (TextView)convertView.findViewById(R.id.TextViewKeisiki);
  			textViewKeisiki.setText(cursor.getString(0));
  			textViewKeisiki.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
  			
  			// 名称
  			TextView textViewSessionName = (TextView)convertView.findViewById(R.id.TextViewSessionName);
  			textViewSessionName.setText(Common.toPlainText(Common.toSessionNameWithKyosai(getResources(), cursor.getString(1), cursor.getString(6))));
  			textViewSessionName.setTypeface(Typeface.DEFAULT_BOLD);	//太字にする
  			textViewSessionName.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
  			
  			// 会場
  			TextView textViewKaijo = (TextView)convertView.findViewById(R.id.TextViewKaijo);
  			textViewKaijo.setText(cursor.getString(2));
  			textViewKaijo.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
  			
  			// 日時
  			TextView textViewNitiji = (TextView)convertView.findViewById(R.id.TextViewNitiji);
  			// Shows kaisaibi followed by the range "start_time - end_time".
  			textViewNitiji.setText(String.format("%s %s - %s", cursor.getString(3), cursor.getString(4), cursor.getString(5)));
  			textViewNitiji.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
  			
  			cursor.close();
  			
  			// 座長・座長名を取得
  			sql = "SELECT post, sikai_name, shozoku_list FROM trn_sikai WHERE fk_trn_session=? ORDER BY display_order";
  			cursor = mDB.rawQuery(sql, new String[]{Integer.toString(item.getSessionId())});
  			 
  			String sikai = "";
  			String sp = "";
  			
  			// Chairs are joined in display_order with "、"; a chair with post P, name N and
  			// shozoku_list 1 becomes "P）N:1", and one with no affiliation becomes just "P）N".
  			while(cursor.moveToNext()){
  				// 肩書きがあれば座長名の前に付ける
  	        	String sikaiName = Common.toDisplayName(cursor.getString(1));
  	        	if(cursor.getString(0) != null && cursor.getString(0).equals("") == false){
  	        		sikaiName = cursor.getString(0) + "）" + sikaiName;
  	        	}
  	        	
	  			// 所属情報を取得
	            String shozoku = cursor.getString(2);
	            if(shozoku == null || shozoku.equals("")){
					sikai += String.format("%s%s", sp, Common.toPlainText(Common.toDisplayName(sikaiName)));
	            }else{
					sikai += String.format("%s%s:%s", sp, Common.toPlainText(Common.toDisplayName(sikaiName)), Common.toPlainText(shozoku));
	            }
  				
  				sp = "、";
  			}
  			cursor.close();
  			
  			// 座長
  			TextView textViewSikai = (TextView)convertView.findViewById(R.id.TextViewSikai);
  			textViewSikai.setText(sikai);
  			textViewSikai.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
  			
  			// 所属があるかどうか確認
  			if (!Common.hasShozoku(mDB, item.getSessionId())) {
  				LinearLayout shozoku;
  				
	  			// 所属リスト行を取得し非表示にする
	  			shozoku = (LinearLayout)convertView.findViewById(R.id.shozoku);
	  			shozoku.setVisibility(LinearLayout.GONE);
  			} else {
  				// 所属を取得
  				sql = "SELECT display_order, shozoku_name FROM trn_sikai_shozoku WHERE fk_trn_session=? ORDER BY display_order";
	  			cursor = mDB.rawQuery(sql, new String[]{Integer.toString(item.getSessionId())});

	  			String shozokuName = "";
	  			sp = "";
	  			
	  			// 所属名を取得
	  			while(cursor.moveToNext()){
	  				// Each entry reads "order:name", so two affiliations give "1:A、2:B".
	  				shozokuName +=  String.format("%s%d:%s", sp, cursor.getInt(0), Common.toPlainText(cursor.getString(1)));
	  				sp = "、";
	  			}
	  			cursor.close();
	  			
	  			if (!shozokuName.equals("")) {
		  			// 所属
		  			TextView textViewShozoku = (TextView)convertView.findViewById(R.id.TextViewShozoku);
		  			((LinearLayout)convertView.findViewById(R.id.shozoku)).setVisibility(LinearLayout.VISIBLE);
		  			textViewShozoku.setText(shozokuName);
		  			textViewShozoku.setTextSize(MyFontSize.getFontSize(getApplicationContext()));
	  			} else {
		  			// 所属リスト行を取得し非表示にする
		  			LinearLayout shozoku = (LinearLayout)convertView.findViewById(R.id.shozoku);
		  			shozoku.setVisibility(LinearLayout.GONE);	  				
	  			}
  			}
  			
  			// ブックマークアイコン
  			ImageView imageViewBookmarkIcon = (ImageView)convertView.findViewById(R.id.ImageViewBookmarkIcon);
  			Common.adjustBookMarkIcon(getApplicationContext(), imageViewBookmarkIcon);
  			
  			// Status 0 hides the icon, 1 shows bookmark_part and any other value shows the full
  			// bookmark; every branch sets visibility because rows are recycled.
  			switch (Bookmark.bookmarkStatus(item.getSessionId(), mDB)) {
  			case 0:
  				imageViewBookmarkIcon.setVisibility(ImageView.INVISIBLE);
  				break;
  			case 1:
  				imageViewBookmarkIcon.setImageResource(ResourceConverter.convertId(R.drawable.bookmark_part));
  				imageViewBookmarkIcon.setVisibility(ImageView.VISIBLE);
  				break;
  			default:
        		imageViewBookmarkIcon.setImageResource(ResourceConverter.convertId(R.drawable.bookmark));
        		imageViewBookmarkIcon.setVisibility(ImageView.VISIBLE);
        		break;
  			}
  			
			// データベースを閉じる
			mDB.close();
			
			// アイコン調整
			ImageView imageViewIcon;
			
			imageViewIcon = (ImageView)convertView.findViewById(R.id.ImageViewSessionIcon);
			Common.adjustIcon(getApplicationContext(), imageViewIcon);

			imageViewIcon = (ImageView)convertView.findViewById(R.id.ImageViewKaijoIcon);
			Common.adjustIcon(getApplicationContext(), imageViewIcon);

			imageViewIcon = (ImageView)convertView.findViewById(R.id.ImageViewNitijiIcon);
			Common.adjustIcon(getApplicationContext(), imageViewIcon);

			imageViewIcon = (ImageView)convertView.findViewById(R.id.ImageViewSikaiIcon);
			Common.adjustIcon(getApplicationContext(), imageViewIcon);

			imageViewIcon = (ImageView)convertView.findViewById(R.id.ImageViewShozokuIcon);
			Common.adjustIcon(getApplicationContext(), imageViewIcon);
			
            return convertView;
        }
	}// CustomAdapter終了
	
	// CustomData開始
	class CustomData{
		/**
		 * The only data kept per row; every displayed value is queried again in getView.
		 */
		private int sessionId_;
		
		private void setSessionId(int id){
			sessionId_ = id;
		}
		
		private int getSessionId(){
			return sessionId_;
		}
	}// CustomData終了
	
	protected void startSecondActivity(String text){
		Intent intent = new Intent(this, SessionInfoActivity.class);
		intent.putExtra("text", text);
		startActivity(intent);
	}
	
    @Override
    public void onRestart(){
    	super.onRestart();
    	
    	// getView queries each row again, so rebinding picks up database changes made while this
    	// screen was stopped.
    	customAdapater_.notifyDataSetChanged();
    }
}
