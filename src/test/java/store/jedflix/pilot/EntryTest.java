package store.jedflix.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.galdano.Config.mConfig;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    ApiServer api;

    @Before public void start() throws Exception { api = Stand.api(); }

    static PilotActivity open() { return Robolectric.buildActivity(PilotActivity.class).setup().get(); }

    static String status(PilotActivity screen) { return screen.status.getText().toString(); }

    static void tap(PilotActivity screen, String label) { Stand.button(screen.getWindow().getDecorView(), label).performClick(); }

    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String reference(PilotActivity screen) throws Exception {
        Stand.await(() -> status(screen).contains("Referência: "));
        return status(screen).replaceAll("(?s).*Referência: ([A-F0-9]{16}).*", "$1");
    }

    @Test public void enrolmentWaitsForThePanelsApproval() throws Exception {
        PilotActivity screen = open();
        String reference = reference(screen);
        assertEquals("", VuBridge.read(screen));
        api.panel("approve", new JSONObject().put("reference", reference).put("playlists", Stand.packages("Família")));
        Stand.pass(15);
        Stand.await(() -> status(screen).equals("Acesso liberado"));
        assertEquals(VuBridge.readSlot(screen, "pending_secret"), VuBridge.read(screen));
    }

    @Test public void refusedEnrolmentsAndAnOfflineServerShowTheirMessages() throws Exception {
        String[][] cases = {{"reject", "Solicitacao rejeitada. Fale com o suporte."}, {"revoke", "Solicitacao revogada. Fale com o suporte."}};
        for (String[] refusal : cases) {
            PilotActivity screen = open();
            String reference = reference(screen);
            api.panel(refusal[0], new JSONObject().put("reference", reference));
            Stand.pass(15);
            Stand.await(() -> status(screen).startsWith(refusal[1]));
            screen.getSharedPreferences("vu_pilot", Context.MODE_PRIVATE).edit().clear().commit();
        }
        mConfig.mApiUrl = "http://127.0.0.1:1/api/";
        PilotActivity screen = open();
        Stand.await(() -> status(screen).startsWith("Não foi possível conectar"));
    }

    @Test public void checkPackageListsTheStoredCredentialsPackages() throws Exception {
        VuBridge.save(RuntimeEnvironment.getApplication(), Stand.issue("Família", "Esportes").getString("credential"));
        PilotActivity screen = open();
        Stand.await(() -> status(screen).startsWith("Acesso liberado"));
        assertEquals("Acesso liberado\nPacotes disponíveis: 2\n• Família\n• Esportes\n", status(screen));
    }

    @Test public void typedCredentialIsCheckedBeforeItIsStored() throws Exception {
        PilotActivity screen = open();
        reference(screen);
        tap(screen, "Opções avançadas");
        tap(screen, "Já tenho uma credencial");
        assertEquals(View.VISIBLE, screen.token.getVisibility());
        String issued = Stand.issue("Família").getString("credential");
        String[][] steps = {{"abc", "Não foi possível conectar\nInsira a credencial de 64 caracteres gerada no painel."},
                {"f".repeat(64), "Não foi possível conectar\nCredencial invalida ou revogada. Confira a ativacao no painel."},
                {issued, "Acesso liberado\nPacotes disponíveis: 1\n• Família\n"}};
        for (String[] step : steps) {
            screen.token.setText(step[0]);
            tap(screen, "Conferir pacote");
            Stand.await(() -> status(screen).equals(step[1]));
        }
        assertEquals(issued, VuBridge.read(screen));
    }

    @Test public void resetRemovesTheStoredActivation() throws Exception {
        PilotActivity screen = open();
        reference(screen);
        VuBridge.save(screen, Stand.issue("Família").getString("credential"));
        tap(screen, "Opções avançadas");
        tap(screen, "Redefinir ativação");
        confirm();
        assertEquals("", VuBridge.read(screen));
        assertEquals("", VuBridge.readSlot(screen, "pending_secret"));
        assertTrue(status(screen).startsWith("Ativação local redefinida."));
    }

    @Test public void historyConsentUnlocksWatchingAndWithdrawalLocksIt() throws Exception {
        JSONObject issued = Stand.issue("Família");
        VuBridge.save(RuntimeEnvironment.getApplication(), issued.getString("credential"));
        PilotActivity screen = open();
        Stand.await(() -> status(screen).startsWith("Acesso liberado"));
        assertFalse(screen.open.isEnabled());
        tap(screen, "Compartilhar histórico");
        confirm();
        Stand.await(() -> screen.open.isEnabled());
        assertTrue(Stand.device(issued.getString("reference")).getBoolean("history_enabled"));
        screen.open.performClick();
        assertEquals("com.super.tela.MainActivity", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        tap(screen, "Desativar e apagar meu histórico");
        confirm();
        assertFalse(screen.open.isEnabled());
        Stand.await(() -> !screen.historyBusy);
        assertFalse(screen.open.isEnabled());
        assertEquals(2, Stand.device(issued.getString("reference")).getInt("consent_version"));
    }

    @Test public void adaptTurnsTheConfigIntoTheHostsPackageList() throws Exception {
        JSONArray lists = Stand.packages("Família", "Esportes");
        lists.getJSONObject(0).put("expires_on", "2100-01-31");
        JSONObject adapted = VuBridge.adapt(new JSONObject().put("playlists", lists), "aabb");
        JSONObject first = adapted.getJSONArray("urls").getJSONObject(0);
        assertEquals("700", first.getString("id"));
        assertEquals("xc", first.getString("type"));
        assertEquals(lists.getJSONObject(0).getString("url"), first.getString("url"));
        assertEquals("2100-02-01", adapted.getString("expire_date"));
        try {
            VuBridge.adapt(new JSONObject().put("playlists", new JSONArray()), "aabb");
            fail();
        } catch (VuBridge.Failure empty) {
            assertEquals("Nenhuma lista valida atribuida. Confira cadastro e vencimento no painel.", empty.getMessage());
        }
    }

    @Test public void storageIsEncryptedAndRefusalsCarryTheirStatus() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String credential = Stand.issue("Família").getString("credential");
        VuBridge.save(app, credential);
        assertEquals(credential, VuBridge.read(app));
        assertFalse(app.getSharedPreferences("vu_pilot", Context.MODE_PRIVATE).getString("secret", "").contains(credential));
        String[][] calls = {{"f".repeat(64), "config", "401", "Credencial invalida ou revogada. Confira a ativacao no painel."},
                {credential, "nothing", "404", "A API nao confirmou a consulta (HTTP 404)."},
                {"", "config", "0", "Ative o Jedflix pela tela inicial."}};
        for (String[] call : calls) {
            try {
                VuBridge.post(call[0], call[1], call[1].equals("config") ? null : new JSONObject());
                fail();
            } catch (VuBridge.Failure refused) {
                assertEquals(Integer.parseInt(call[2]), refused.status);
                assertEquals(call[3], VuBridge.message(refused));
            }
        }
        assertEquals("Nao foi possivel conectar com seguranca. Confira a internet e tente novamente.", VuBridge.message(new IOException()));
    }
}
