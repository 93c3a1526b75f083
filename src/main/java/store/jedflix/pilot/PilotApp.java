package store.jedflix.pilot;

import android.app.Application;

/** Installs the language layer and the presence tick at start. */
public final class PilotApp extends Application {
    @Override public void onCreate() { super.onCreate(); Languages.install(this); Presence.install(this); }
}
