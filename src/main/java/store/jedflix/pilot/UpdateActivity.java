/*
 * Drives the in-app update on one screen. check fetches the release on a worker thread, download
 * saves the APK with progress, and install re-verifies the APK before handing the provider URI to
 * the system installer. Worker threads report back only through ui(). A set of boolean flags on
 * the activity chooses what the single action button does and blocks re-entry while a step, the
 * permission dialog, the settings screen or the installer is outstanding. The unknown-sources
 * permission round trip is tracked by permissionPending, which is saved across recreation and
 * resolved by permissionReturned from onResume or onActivityResult.
 */
package store.jedflix.pilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class UpdateActivity extends Activity {
    /**
     * Used both as the status text and as the dialog message.
     */
    static final String PERMISSION_HELP =
        "Ative ‘Permitir desta fonte’. Depois, pressione Voltar no celular ou no controle remoto para continuar a atualização.";
    TextView status;
    ProgressBar progress;
    Button action, cancel;
    Updates.Release release;
    /**
     * busy marks a worker step in flight, and ready means a verified APK exists for release; the
     * other three block install while the settings screen, the explanation dialog or the installer
     * is open.
     */
    boolean busy, ready, permissionPending, permissionExplaining, installerPending;
    AlertDialog permissionDialog;
    /**
     * volatile because the download thread reads it through Progress.cancelled while the UI thread
     * sets it.
     */
    volatile boolean cancelled;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Restored so that coming back from settings into a recreated activity still resumes the
        // install.
        permissionPending = saved != null && saved.getBoolean("permissionPending", false);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(40, 30, 40, 30);
        root.setBackgroundColor(Color.rgb(17, 24, 39));
        setContentView(root);
        TextView diagnostic = new TextView(this);
        diagnostic.setText("TESTE JED-006 CORREÇÃO · 1.7-piloto.38-correcao-tv-teste");
        diagnostic.setTextColor(Color.WHITE);
        root.addView(diagnostic);
        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setTextSize(22);
        root.addView(status);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        root.addView(progress);
        action = new Button(this);
        action.setText(UiText.t("Verificar atualização"));
        root.addView(action);
        cancel = new Button(this);
        cancel.setText(UiText.t("Voltar"));
        root.addView(cancel);
        action.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // One button runs the next step for the current state: install when a verified APK is
            // ready, download when a newer release is known, otherwise a new check.
            if (ready) install(); else if (release != null) download(); else check();
        }});
        cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Setting this stops a running download through its progress callback before the
            // screen closes.
            cancelled = true;
            finish();
        }});
        // If a just-finished update is detected, the completion message is shown instead of
        // starting a new check.
        if (!showInstalled()) check();
    }

    boolean showInstalled() {
        try {
            // The tests expect a target of 90013 to count as complete with 90013 or 90014
            // installed, and a target of 0 or 90014 with 90013 installed not to; any exception
            // here counts as not complete.
            if (!Updates.installComplete(Updates.installTarget(this),
                    Updates.installed(this).versionCode)) return false;
            // Clearing the target and resetting the shared hint keeps the completion message and
            // the update badge from coming back.
            Updates.clearInstall(this);
            Updates.hint = new Updates.Hint(null, 0, false, false);
            release = null;
            ready = busy = false;
            status.setText(UiText.t("Atualização concluída. Jedflix "
                + Updates.installed(this).versionName + " instalado."));
            action.setText(UiText.t("Verificar atualização"));
            action.setEnabled(true);
            cancel.setText(UiText.t("Voltar"));
            progress.setProgress(0);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    void ui(final Runnable task) {
        runOnUiThread(new Runnable() { public void run() {
            // Drops UI work that arrives after the activity is finishing or destroyed, so late
            // worker results never touch dead views.
            if (!isFinishing() && !isDestroyed()) task.run();
        }});
    }

    void check() {
        busy = true; action.setEnabled(false); status.setText(UiText.t("Verificando atualização..."));
        new Thread(new Runnable() { public void run() {
            try {
                final Updates.Release found = Updates.check(getApplicationContext());
                // A release counts as new only when its versionCode is strictly above the
                // installed one.
                final boolean newer = found.code > Updates.installed(UpdateActivity.this).versionCode;
                // An earlier download is reused without downloading again only if the shared hint
                // marks it ready and its hash equals the hash of the release just found.
                final boolean verified = Updates.hint.ready && Updates.hint.release != null
                    && Updates.hint.release.hash.equals(found.hash);
                ui(new Runnable() { public void run() {
                    busy = false; release = newer ? found : null; ready = verified;
                    status.setText(UiText.t(ready
                        ? "Pronto para instalar\nJedflix " + found.name + ". APK verificado."
                            + " Sua ativação será preservada."
                        : !newer ? "Seu Jedflix está atualizado."
                        : "Nova versão: " + found.name + "\nDownload de "
                            + (found.size / 1024 / 1024) + " MB."
                            + " Sua ativação será preservada."));
                    action.setText(UiText.t(ready ? "Instalar atualização"
                        : newer ? "Baixar atualização" : "Verificar novamente"));
                    action.setEnabled(true);
                    // permissionReturned returns early while busy, so a permission result that
                    // came back during the check is handled here.
                    if (permissionPending) permissionReturned();
                }});
            } catch (Exception error) { Updates.restore(getApplicationContext());
                final Updates.Hint hint = Updates.hint;
                ui(new Runnable() { public void run() {
                    release = hint.release; ready = hint.ready;
                    failure(ready
                        ? "Pronto para instalar\nAPK já baixado e verificado. Não foi possível consultar novas versões agora."
                        : "Não foi possível verificar. Confira a internet e tente novamente.");
                    if (permissionPending) permissionReturned();
                }});
            }
        }}, "vu-update").start();
    }

    void failure(final String text) { ui(new Runnable() { public void run() {
        busy = false; action.setEnabled(true); action.setText(UiText.t(ready
            ? "Instalar atualização" : release != null ? "Tentar baixar novamente" : "Verificar novamente"));
        cancel.setText(UiText.t("Voltar")); status.setText(UiText.t(text)); }}); }

    void download() {
        // ready is reset first so a partial or failed download can't be installed.
        busy = true; cancelled = false; ready = false; progress.setProgress(0);
        status.setText(UiText.t("Baixando… 0%")); action.setText(UiText.t("Baixando… 0%"));
        action.setEnabled(false); cancel.setText(UiText.t("Cancelar download"));
        new Thread(new Runnable() { public void run() {
            try {
                Updates.download(getApplicationContext(), release, new Updates.Progress() {
                    // Hands Updates.download the live cancel flag, which the Cancel button and
                    // onDestroy set.
                    public boolean cancelled() { return cancelled; }
                    // Progress comes from the download thread and is posted to the UI thread.
                    public void update(final int value) { ui(new Runnable() { public void run() {
                        progress.setProgress(value);
                        status.setText(UiText.t("Baixando… " + value + "%"));
                        action.setText(UiText.t("Baixando… " + value + "%")); }}); }
                });
                // Reached only when download returned without throwing, which is what marks the
                // APK ready.
                ui(new Runnable() { public void run() { busy = false; ready = true;
                    status.setText(UiText.t("Pronto para instalar\n"
                        + "APK verificado. Selecione Instalar atualização e confirme Atualizar no Android."));
                    action.setEnabled(true); action.setText(UiText.t("Instalar atualização"));
                    cancel.setText(UiText.t("Voltar")); }});
            } catch (Exception error) { failure("Download não concluído."
                + " A versão atual continua funcionando. Tente novamente."); }
        }}, "vu-update-download").start();
    }

    void install() {
        // Taps are ignored while any step runs or is pending, or when there is no verified release
        // to install.
        if (busy || permissionPending || permissionExplaining || installerPending
                || !ready || release == null) return;
        // From API 26 the user must allow this app to install packages; until then the dialog
        // explains it, and its positive button opens settings.
        if (Build.VERSION.SDK_INT >= 26
                && !getPackageManager().canRequestPackageInstalls()) {
            permissionExplaining = true;
            status.setText(UiText.t(PERMISSION_HELP));
            action.setText(UiText.t("Continuar instalação"));
            permissionDialog = new AlertDialog.Builder(this)
                .setTitle(UiText.t("Permitir instalação"))
                .setMessage(UiText.t(PERMISSION_HELP))
                .setNegativeButton(UiText.t("Agora não"), null)
                .setPositiveButton(UiText.t("Abrir configurações"), new SettingsClickListener(this))
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // Clearing this on any dismissal lets a later tap reach install again,
                    // whichever button closed the dialog.
                    public void onDismiss(DialogInterface d) {
                        permissionExplaining = false;
                    }
                }).show();
            return;
        }
        // busy keeps permissionReturned and further taps out while the APK is re-verified off the
        // UI thread.
        busy = true; action.setEnabled(false);
        new Thread(new Runnable() { public void run() {
            try {
                // The stored file is checked against release again right before it is given to the
                // installer.
                Updates.verify(UpdateActivity.this, Updates.apk(UpdateActivity.this), release);
                ui(new Runnable() { public void run() {
                    busy = false; action.setEnabled(true);
                    try {
                        // Recorded before launching so showInstalled can later tell whether the
                        // installed versionCode reached this release, even if the app closes
                        // during the update.
                        Updates.rememberInstall(UpdateActivity.this, release.code);
                        // The installer reads the APK through UpdateProvider's content URI. The
                        // read-grant flag gives it access, and the ClipData carries the same URI
                        // with the intent.
                        Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                            .setDataAndType(UpdateProvider.URI, "application/vnd.android.package-archive")
                            .putExtra(Intent.EXTRA_RETURN_RESULT, true)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        install.setClipData(ClipData.newRawUri("Atualização Jedflix",
                            UpdateProvider.URI));
                        status.setText(UiText.t("Conclua a instalação no Android."
                            + " Se o Jedflix fechar durante a atualização,"
                            + " abra-o novamente para conferir a versão instalada."));
                        // This blocks install until onActivityResult(51) clears it.
                        installerPending = true;
                        action.setEnabled(false);
                        startActivityForResult(install, 51);
                    } catch (Exception error) {
                        installerPending = false;
                        failure("Não foi possível abrir o instalador neste aparelho. Peça o APK ao suporte.");
                    }
                }});
            } catch (Exception error) {
                // A failed verification drops ready and resets the hint to not ready, so the
                // button offers a new download.
                ready = false;
                Updates.hint = new Updates.Hint(release, 0, false, false);
                failure("Não foi possível validar o APK. Baixe novamente.");
            }
        }}, "vu-update-verify").start();
    }

    void permissionReturned() {
        // Both onResume and onActivityResult(50) can call this, and the permissionPending guard
        // makes the second call do nothing. While busy, the running check calls it again when it
        // finishes.
        if (!permissionPending || busy) return;
        permissionPending = false; permissionExplaining = false;
        if (Build.VERSION.SDK_INT >= 26
                && !getPackageManager().canRequestPackageInstalls()) {
            // On the UI thread, failure applies its update at once, so the label set next replaces
            // the one failure chose.
            failure("Permissão não concedida. Selecione Continuar instalação"
                + " para tentar novamente, ou Voltar para continuar usando o aplicativo.");
            action.setText(UiText.t("Continuar instalação"));
        } else install();
    }
    /**
     * Posted to the button's queue so it runs after resume completes; this covers the Back return
     * from settings that PERMISSION_HELP asks for.
     */
    @Override protected void onResume() { super.onResume(); if (permissionPending) action.post(new Runnable() {
        public void run() { if (!isFinishing() && !isDestroyed()) permissionReturned(); }}); }
    @Override protected void onSaveInstanceState(Bundle state) {
        // Saved so onCreate can resume the permission flow if the activity is recreated while
        // settings is open.
        state.putBoolean("permissionPending", permissionPending);
        super.onSaveInstanceState(state);
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 50) permissionReturned();
        if (request == 51) {
            installerPending = false;
            // Success is judged by the installed versionCode, whatever the result code. With
            // EXTRA_RETURN_RESULT set, the installer reports failure as RESULT_FIRST_USER.
            if (!showInstalled()) {
                failure(result == Activity.RESULT_FIRST_USER
                    ? "O Android informou uma falha na instalação."
                        + " A versão atual continua disponível. Você pode tentar novamente."
                    : "A atualização ainda não foi confirmada neste aparelho."
                        + " Se você cancelou, pode tentar instalar novamente.");
                // Keeps the already verified APK installable under a continue label.
                if (ready) action.setText(UiText.t("Continuar instalação"));
            }
        }
    }
    /**
     * Stops any running download and dismisses the permission dialog so it doesn't outlive the
     * window.
     */
    @Override protected void onDestroy() { cancelled = true;
        if (permissionDialog != null) permissionDialog.dismiss(); super.onDestroy(); }
}
