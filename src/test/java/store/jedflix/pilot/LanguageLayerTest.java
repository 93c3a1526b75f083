package store.jedflix.pilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LanguageLayerTest {
    Application app;

    @Before public void start() { app = RuntimeEnvironment.getApplication(); UiText.install(app); }

    void choose(String code) { app.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit().putString("language_code", code).commit(); }

    static Object get(Object model, String property) throws Exception { return model.getClass().getMethod(property).invoke(model); }

    @Test public void choiceIsTheSavedCodeNotTheDeviceLocale() {
        Locale device = Locale.getDefault();
        Locale.setDefault(new Locale("pt", "BR"));
        try { assertEquals("en", Languages.code(app)); } finally { Locale.setDefault(device); }
        String[][] cases = {{"PT_br", "pt-BR", "0"}, {"es-MX", "es", "2"}, {"fr", "en", "1"}};
        for (String[] item : cases) {
            choose(item[0]);
            assertEquals(item[1], Languages.code(app));
            assertEquals(Integer.parseInt(item[2]), Languages.position(app));
        }
    }

    @Test public void screenTextsTemplatesAndJoinedLinesTranslate() {
        String[] sources = {"Conferir pacote", "Verificar atualização", "Baixando… 45%", "Aguardando liberação\nReferência: 0A1B", "Atualizações do Jedflix · Nova versão", "↻ Atualizações do Jedflix", "Conteúdo: Filme"};
        String[][] expected = {{"Check package", "Check for updates", "Downloading… 45%", "Waiting for authorization\nReference: 0A1B", "Jedflix updates · New version", "↻ Jedflix updates", "Content: Filme"},
                {"Comprobar paquete", "Buscar actualizaciones", "Descargando… 45%", "Esperando autorización\nReferencia: 0A1B", "Actualizaciones de Jedflix · Nueva versión", "↻ Actualizaciones de Jedflix", "Contenido: Filme"}};
        String[] codes = {"en", "es"};
        for (int language = 0; language < 2; language++) {
            choose(codes[language]);
            for (int i = 0; i < sources.length; i++) assertEquals(expected[language][i], UiText.t(sources[i]));
        }
        choose("pt-BR");
        assertEquals("Baixando… 45%", UiText.t("Baixando… 45%"));
    }

    @Test public void categoriesCatalogAndHostModels() throws Exception {
        choose("es");
        Field application = Languages.class.getDeclaredField("application");
        application.setAccessible(true);
        application.set(null, app);
        assertEquals("Películas", Languages.category("MOVIES"));
        assertEquals("Favoritos", Languages.category("Favorite"));
        assertEquals("Sports Night", Languages.category("Sports Night"));
        JSONArray catalog = Languages.catalog();
        assertEquals("3", catalog.getJSONObject(2).getString("id"));
        assertEquals("Settings", catalog.getJSONObject(1).getJSONObject("words").getString("settings"));
        List<?> models = Languages.models();
        assertEquals("pt-BR", get(models.get(0), "getCode"));
        assertEquals("Configurações", get(get(models.get(0), "getWordModels"), "getSettings"));
        assertEquals("Configuración", get(Languages.words(app), "getSettings"));
    }

    @Test public void resumedScreenIsRebuiltAfterTheChoiceChanges() throws Exception {
        Field installed = Languages.class.getDeclaredField("installed");
        installed.setAccessible(true);
        installed.set(null, false);
        Languages.install(app);
        choose("en");
        ActivityController<PilotActivity> screen = Robolectric.buildActivity(PilotActivity.class).setup();
        PilotActivity first = screen.get();
        screen.pause();
        choose("es");
        screen.resume();
        Stand.pass(0);
        assertNotSame(first, screen.get());
        assertTrue(Stand.text(screen.get().getWindow().getDecorView()).contains("Comprobar paquete"));
    }
}
