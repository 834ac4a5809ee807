/*
 * onCreate calls SyneVik.init, so the context is set before any push is shown.
 */
package ee.cydaza.mobile;

import android.app.Application;

import com.synevik.library.core.SyneVik;

public class MainApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    SyneVik.init(this);
  }
}
