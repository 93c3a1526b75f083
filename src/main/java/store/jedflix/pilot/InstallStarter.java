package store.jedflix.pilot;

import android.content.ClipData;
import android.content.Intent;

/**
 * Launches the installer for the activity's current release, reached through a settings listener.
 * It touches views, so it must run on the UI thread.
 */
final class InstallStarter implements Runnable {
    private final SettingsClickListener listener;

    InstallStarter(SettingsClickListener listener) {
        this.listener = listener;
    }

    private static UpdateActivity activityOf(SettingsClickListener listener) {
        return listener.activity;
    }

    public void run() {
        activityOf(listener).busy = false; activityOf(listener).action.setEnabled(true);
        try {
            // The target is recorded before launch so that a later showInstalled() can detect the
            // finished update.
            Updates.rememberInstall(activityOf(listener), activityOf(listener).release.code);
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(UpdateProvider.URI, "application/vnd.android.package-archive")
                .putExtra(Intent.EXTRA_RETURN_RESULT, true)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setClipData(ClipData.newRawUri("Atualização Jedflix",
                UpdateProvider.URI));
            activityOf(listener).status.setText(UiText.t("Conclua a instalação no Android."
                + " Se o Jedflix fechar durante a atualização,"
                + " abra-o novamente para conferir a versão instalada."));
            activityOf(listener).startActivityForResult(install, 51);
        } catch (Exception error) { activityOf(listener).failure("Não foi possível abrir o instalador neste aparelho. Peça o APK ao suporte."); }
    }
}
