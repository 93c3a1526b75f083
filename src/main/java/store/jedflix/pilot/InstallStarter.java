/*
 * Runnable that hands the downloaded APK to the system installer for the activity reached through
 * its listener field. When run it clears the activity's busy state, records the release as the
 * install target, and opens the installer on UpdateProvider's URI with request code 51, so the
 * result arrives in UpdateActivity.onActivityResult. If the installer can't be started, the
 * activity shows a failure message instead.
 */
package store.jedflix.pilot;

import android.content.ClipData;
import android.content.Intent;

final class InstallStarter implements Runnable {
    private final SettingsClickListener listener;

    InstallStarter(SettingsClickListener listener) {
        this.listener = listener;
    }

    public void run() {
        // This touches views directly, so it must run on the UI thread.
        listener.activity.busy = false; listener.activity.action.setEnabled(true);
        try {
            // Recorded before launching so UpdateActivity.showInstalled can later compare the
            // installed versionCode against this release code.
            Updates.rememberInstall(listener.activity, listener.activity.release.code);
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(UpdateProvider.URI, "application/vnd.android.package-archive")
                .putExtra(Intent.EXTRA_RETURN_RESULT, true)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setClipData(ClipData.newRawUri("Atualização Jedflix",
                UpdateProvider.URI));
            listener.activity.status.setText(UiText.t("Conclua a instalação no Android."
                + " Se o Jedflix fechar durante a atualização,"
                + " abra-o novamente para conferir a versão instalada."));
            // Request code 51 is the one UpdateActivity.onActivityResult treats as the installer
            // result.
            listener.activity.startActivityForResult(install, 51);
        } catch (Exception error) { listener.activity.failure("Não foi possível abrir o instalador neste aparelho. Peça o APK ao suporte."); }
    }
}
