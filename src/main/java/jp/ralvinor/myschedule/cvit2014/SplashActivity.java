/*
 * Shows a splash image, then after three seconds opens PasswordCheckActivity and finishes itself.
 * onCreate stores the language mode from preferences and sets the image as a bitmap background
 * decoded to save memory. It then posts a delayed runnable on a Handler bound to the main thread.
 * onStop and onRestart remove and repost that same runnable, so the next screen opens only after a
 * full three-second wait without the activity being stopped.
 */
package jp.ralvinor.myschedule.cvit2014;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import jp.ralvinor.myschedule.cvit2014.util.ResourceConverter;

/**
 * <p>スプラッシュ画面</p>
 */
public class SplashActivity extends Activity {
  
  /** このクラスがスプラッシュ処理を持つ時はtrue */
  private static final boolean IS_SPLASH = true;

  /** 遅延実行用Handlerと処理 */
  private Handler hdl_ = new Handler();
  /**
   * A single shared instance, so removeCallbacks in onStop cancels exactly what was posted.
   */
  private Runnable splash_ = new splashHandler();
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    
    // 「Preferences」から言語設定を取得して保存する
    ResourceConverter.LANGUAGE_MODE = ResourceConverter.getLanguageFromPreferences(this.getApplicationContext());

    setContentView(R.layout.splash);
    
    // スプラッシュ画像取得
    ImageView splashImg = (ImageView)findViewById(R.id.splashImg);
    // 背景画像をセッティングする
    splashImg.setBackgroundDrawable(getToReduceDrawable(R.drawable.splash));
    
    // 遅延実行
    hdl_.postDelayed(splash_, 3000L);
  }

  /**
   * Leaving the splash (Back, Home) cancels the pending start; coming back starts the wait again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    hdl_.removeCallbacks(splash_);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // onRestart only follows an onStop, which already removed the runnable, and the first post
    // happens in onCreate, so at most one run is queued at a time.
    hdl_.postDelayed(splash_, 3000L);
  }

  /**
   * スプラッシュ画面定時処理用Handler-Runableクラス
   */
  class splashHandler implements Runnable {
    /**
     * Runs on the main thread, because the Handler was created there with the activity.
     */
    @Override
    public void run() {
      // パスワードチェック画面を呼び出す
      doPasswordCheckActivity();
    }
  }

  /**
   * パスワードチェック画面を呼び出して廃棄する
   */
  private void doPasswordCheckActivity() {
    // 次画面を呼び出すためインテントを生成する
    Intent intent = new Intent(getApplication(), PasswordCheckActivity.class);
    startActivity(intent);
    // Finishing takes the splash off the back stack, so Back from the password screen does not
    // return here.
    this.finish();
  }

  /**
   * 縮小画像でのBitmapDrawableを生成する。
   * @param resId 目的のR
   * @return 縮小済みBitmapDrawable
   */
  private BitmapDrawable getToReduceDrawable(int resId) {
    // Decodes with less memory: inPurgeable lets older platforms reclaim the pixel data, and
    // RGB_565 stores 2 bytes per pixel instead of 4, dropping alpha.
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPurgeable = true;
    // 現在のカラーリング方式を低メモリで行う色配列指定
    options.inPreferredConfig = Bitmap.Config.RGB_565;
    // 画像配置サイズを縮小指定する
    options.inScreenDensity = DisplayMetrics.DENSITY_LOW;
    // 縮小済みBitmapを取得
    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId, options);
    // Bitmapを使ってBitmapDrawableを生成
    return new BitmapDrawable(bitmap);
  }
}
