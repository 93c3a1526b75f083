/*
 * Builds an activation and history-consent screen in code and runs two background flows from it:
 * enrollment polling and credential checking. onResume calls begin, which either checks a stored
 * credential or starts requestActivation; requestActivation posts the poll runnable to the shared
 * Handler to try again while the server answers pending. Each worker thread captures generation,
 * and its UI callback drops the result once that counter has moved on, so reset, manual credential
 * entry and onDestroy all void requests still running. renderHistory redraws every
 * history-dependent control, and the watch button is enabled only when canWatch passes.
 */
package store.jedflix.pilot;

import static store.jedflix.pilot.UiText.t;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class PilotActivity extends Activity {
    private LinearLayout actions; LinearLayout diagnostics;
    Button open;
    TextView status;
    // generation is bumped to discard results of background requests started earlier
    boolean enrolling, stopped; long generation; private boolean visible, inFlight;
    /**
     * Re-enters requestActivation, which checks its guards again, so a poll that fires after
     * pausing or stopping does nothing.
     */
    final Runnable poll = new Runnable(){public void run(){requestActivation();}};
    final Handler refresh = new Handler(); private TextView presence; EditText token;
    private Button connect, analysis, update;
    @Override public void onCreate(Bundle state){
        // FLAG_SECURE keeps the window out of screenshots and screen recordings, and the keyboard
        // stays hidden until a field is focused.
        super.onCreate(state); getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE); getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // fillViewport stretches the single vertical column to at least the screen height inside
        // the scroll view.
        ScrollView scroll=new ScrollView(this); LinearLayout root=new LinearLayout(this); scroll.setFillViewport(true); scroll.addView(root); setContentView(scroll); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(24),dp(20),dp(24),dp(20)); root.setBackgroundColor(Color.rgb(17,24,39));
        // The update label set here is only the initial one; refreshPresence rewrites it every
        // second.
        text(root,"JEDFLIX",26); update=new Button(this); update.setText(t("↻ "+Updates.buttonLabel(Updates.hint))); root.addView(update); style(update,false);
        update.setOnClickListener(v->startActivity(new Intent(this,UpdateActivity.class)));
        LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(16),dp(12),dp(16),dp(12)); card.setBackground(shape(Color.rgb(30,41,59),0)); LinearLayout.LayoutParams box=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); box.setMargins(0,dp(16),0,dp(12)); root.addView(card,box);
        status=text(card,"Conferindo acesso…",20);
        // The password variation masks the credential.
        token=new EditText(this); token.setSingleLine(true); token.setTextColor(Color.WHITE); token.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); token.setHintTextColor(Color.LTGRAY); token.setHint(t("Credencial do aparelho (64 caracteres)")); token.setVisibility(View.GONE);
        actions=new LinearLayout(this); root.addView(actions);
        connect=new Button(this); connect.setText(t("Conferir pacote")); actions.addView(connect); style(connect,false);
        // open starts disabled and is enabled only by renderHistory, through canWatch.
        open=new Button(this); open.setText(t("Começar a assistir")); open.setEnabled(false); actions.addView(open); style(open,true);
        // Must run after both connect and open exist, because layoutActions sets layout params on
        // each of them.
        layoutActions();
        // watchGuidance has to be assigned before the renderHistory call at the end of onCreate,
        // which writes to it.
        watchGuidance=text(root,"Conferindo ativação para o histórico…",16);
        // analysis gets no text here; renderHistory supplies its styled heading.
        analysis=new Button(this); root.addView(analysis); style(analysis,false); buttonColors(analysis,Color.rgb(252,165,165),Color.rgb(17,24,39));
        diagnostics=new LinearLayout(this); diagnostics.setOrientation(LinearLayout.VERTICAL); diagnostics.setPadding(dp(12),0,dp(12),dp(12)); diagnostics.setVisibility(View.GONE); root.addView(diagnostics);
        analysis.setOnClickListener(clicked->diagnostics.setVisibility(diagnostics.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE));
        Button advanced=new Button(this); advanced.setText(t("Opções avançadas")); root.addView(advanced); style(advanced,false);
        final LinearLayout options=new LinearLayout(this); options.setOrientation(LinearLayout.VERTICAL); options.setVisibility(View.GONE); root.addView(options); text(options,"Use estas opções apenas com orientação do suporte.",16);
        text(options,"A ativação é solicitada automaticamente. O suporte vincula seu pacote pelo painel; não é preciso digitar senha.",16);
        text(options,"Enviamos modelo, Android, versão do Jedflix e IP para ativação e suporte. A região e o provedor podem ser estimados pelo IP, sem GPS.",16);
        presence=text(options,Presence.status,14);
        Button haveToken=new Button(this); haveToken.setText(t("Já tenho uma credencial")); options.addView(haveToken); style(haveToken,false); options.addView(token);
        Button restart=new Button(this); restart.setText(t("Redefinir ativação")); options.addView(restart); style(restart,false);
        // Closing the options while the credential field is showing discards the typed value,
        // hides the field and resumes the automatic flow, unless an operation is still running.
        advanced.setOnClickListener(clicked->{boolean opening=options.getVisibility()!=View.VISIBLE;options.setVisibility(opening?View.VISIBLE:View.GONE);advanced.setText(t(opening?"Fechar opções avançadas":"Opções avançadas"));if(!opening&&token.getVisibility()==View.VISIBLE){token.setText("");token.setVisibility(View.GONE);stopped=false;if(!busy())begin();}});
        // Manual entry halts enrollment three ways: stopped blocks begin, removing poll drops a
        // pending retry, and bumping generation makes any enroll response already on its way be
        // ignored.
        haveToken.setOnClickListener(clicked->{if(busy())return;enrolling=false;stopped=true;refresh.removeCallbacks(poll);generation++;token.setVisibility(View.VISIBLE);token.requestFocus();status.setText(t("Insira a credencial existente e toque em Conferir pacote."));});
        // With the credential field visible, connect checks the typed value; otherwise it clears
        // stopped and restarts the normal flow.
        connect.setOnClickListener(clicked->{if(busy())return;if(token.getVisibility()==View.VISIBLE)check();else{stopped=false;begin();}});
        historyStatus=text(diagnostics,History.status,16);
        text(diagnostics,HISTORY_NOTICE,16);
        historyOn=new Button(this); historyOn.setText(t("Compartilhar histórico")); diagnostics.addView(historyOn); style(historyOn,false); buttonColors(historyOn,Color.rgb(21,128,61),Color.WHITE);
        historyOff=new Button(this); historyOff.setText(t("Desativar e apagar meu histórico")); diagnostics.addView(historyOff); style(historyOff,false);
        // Sharing can only be requested once a package is available, and only confirming the
        // dialog calls consent(true).
        historyOn.setOnClickListener(clicked->{if(!historyAvailable||historyBusy)return;new AlertDialog.Builder(this).setTitle(t("Compartilhar histórico?")).setMessage(t(HISTORY_NOTICE)+"\n\n"+t(WATCH_NOTICE)).setNegativeButton(t("Agora não"),null).setPositiveButton(t("Autorizar"),(dialog,choice)->consent(true)).show();});
        // Withdrawal needs an authenticated device, not an available package, so it stays possible
        // even when no package is listed.
        historyOff.setOnClickListener(clicked->{if(!historyAuthenticated||historyBusy)return;new AlertDialog.Builder(this).setTitle(t("Desativar e apagar?")).setMessage(t("O historico deste aparelho sera apagado no servidor e o canal atual deixara de ser enviado. A presenca basica continua.")).setNegativeButton(t("Cancelar"),null).setPositiveButton(t("Desativar e apagar"),(dialog,choice)->consent(false)).show();});
        // The reset halts polling like manual entry, then clears History, the saved credential and
        // the pending_secret preference. commit writes synchronously, so the removal is done
        // before the UI returns to its first state.
        restart.setOnClickListener(clicked->{if(busy())return;new AlertDialog.Builder(this).setTitle(t("Redefinir ativação?")).setMessage(t("Este aparelho precisará ser liberado novamente pelo suporte. A ativação salva será removida e uma nova referência será gerada na próxima tentativa. Isso não revoga o acesso antigo no painel. Deseja continuar?")).setNegativeButton(t("Cancelar"),null).setPositiveButton(t("Redefinir ativação"),(dialog,choice)->{if(busy())return;generation++;enrolling=false;stopped=true;refresh.removeCallbacks(poll);History.reset();VuBridge.clear(this);getSharedPreferences("vu_pilot",MODE_PRIVATE).edit().remove("pending_secret").commit();token.setText("");token.setVisibility(View.GONE);open.setEnabled(false);historyAccess(false,false,"Você poderá ativar o histórico após a liberação do seu pacote.");options.setVisibility(View.GONE);advanced.setText(t("Opções avançadas"));status.setText(t("Ativação local redefinida. Toque em Conferir pacote e informe a nova referência ao suporte para liberar o aparelho."));}).show();});
        // When watching is not allowed, the tap only refreshes the history views and opens
        // diagnostics if a package exists. The trailing renderHistory sets the initial enabled
        // state of every history control.
        open.setOnClickListener(clicked->{if(!canWatch()){renderHistory();if(historyAvailable)diagnostics.setVisibility(View.VISIBLE);return;}Intent intent=new Intent();intent.setClassName(getPackageName(),"com.super.tela.MainActivity");startActivity(intent);});renderHistory();}
    /**
     * Converts density-independent pixels to pixels, rounded: at density 2.0, dp(24) is 48 px; at
     * 1.5, dp(10) is 15 px.
     */
    private int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
    /**
     * A stroke of 0 means no border; any other value draws a 3 dp outline in that color.
     */
    private GradientDrawable shape(int fill,int stroke){GradientDrawable item=new GradientDrawable();item.setColor(fill);item.setCornerRadius(dp(10));if(stroke!=0)item.setStroke(dp(3),stroke);return item;}
    /**
     * style must be called after addView, because buttons already inside actions keep the weighted
     * params from layoutActions. In buttonColors the first matching state wins, so a disabled
     * button never shows the focus or press outline, and the empty state array is the fallback.
     */
    private void style(Button button,boolean primary){buttonColors(button,primary?Color.rgb(29,78,216):Color.rgb(45,55,72),Color.WHITE);button.setAllCaps(false);button.setTextSize(18);button.setMinHeight(dp(56));button.setPadding(dp(16),dp(12),dp(16),dp(12));button.setId(View.generateViewId());button.setFocusable(true);button.setFocusableInTouchMode(true);if(button.getParent()!=actions){LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);params.setMargins(0,dp(6),0,dp(6));button.setLayoutParams(params);}}private void buttonColors(Button button,int enabled,int text){StateListDrawable state=new StateListDrawable();state.addState(new int[]{-android.R.attr.state_enabled},shape(Color.rgb(38,45,58),0));state.addState(new int[]{android.R.attr.state_focused},shape(enabled,Color.WHITE));state.addState(new int[]{android.R.attr.state_pressed},shape(enabled,Color.WHITE));state.addState(new int[0],shape(enabled,0));button.setBackground(state);button.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled},{}},new int[]{Color.rgb(148,163,184),text}));}
    /**
     * Wide means at least 600 dp of width with a font scale no larger than 1.3. A 960 dp screen at
     * scale 1.0 splits the row evenly (width 0, weight 1) with a 12 dp gap after connect; a 411 dp
     * phone stacks both buttons at full width.
     */
    private void layoutActions(){boolean wide=getResources().getConfiguration().screenWidthDp>=600&&getResources().getConfiguration().fontScale<=1.3f;actions.setOrientation(wide?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL);Button[] buttons={connect,open};for(Button button:buttons){LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(wide?0:LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,wide?1:0);params.setMargins(0,dp(6),wide&&button==connect?dp(12):0,dp(6));button.setLayoutParams(params);}}
    /**
     * Recomputes the button row whenever the system delivers a configuration change to this
     * activity instead of recreating it.
     */
    @Override public void onConfigurationChanged(Configuration configuration){super.onConfigurationChanged(configuration);layoutActions();}
    /**
     * Reports busy while an enroll request runs, while check has connect disabled, or while
     * consent is pending; it shows a toast so each click handler can return early.
     */
    final boolean busy(){if(!(inFlight||!connect.isEnabled()||historyBusy))return false;Toast.makeText(this,t("Aguarde a operação atual terminar e tente novamente."),Toast.LENGTH_SHORT).show();return true;}
    /**
     * A non-empty stored credential goes to check, which uses it because the credential field is
     * empty. With none stored, enrollment starts. A failure to read storage leaves only a status
     * message and starts no loop.
     */
    final void begin(){if(historyBusy)return;try{String local=VuBridge.read(this);if(!local.isEmpty()){enrolling=false;check();}else{historyAccess(false,false,"Você poderá ativar o histórico após a liberação do seu pacote.");enrolling=true;requestActivation();}}catch(Exception ignored){status.setText(t("Nao foi possivel ler a ativacao protegida. Fale com o suporte."));}}
    /**
     * The reference must be 16 uppercase hex characters, or the result is treated as a connection
     * error with a retry in 60 s. An approved device fetches its config on the worker thread.
     * inFlight is cleared before the generation check, so a stale answer still frees the slot.
     * Approval is ready only with at least one playlist, pending polls again in 15 s, and any
     * other status stops the loop: rejected, revoked, or anything else shown as expired.
     */
    private void requestActivation(){if(!visible||!enrolling||inFlight||stopped)return;inFlight=true;long request=generation;new Thread(()->{String secret;JSONObject response;try{secret=Enrollment.secret(this);response=VuBridge.post(secret,"enroll",Enrollment.metadata());String enrollmentStatus=response.getString("status");String reference=response.getString("reference");if(!reference.matches("[A-F0-9]{16}"))throw new IOException();JSONObject approvedConfig=enrollmentStatus.equals("approved")?VuBridge.config(secret):null;runOnUiThread(()->{inFlight=false;if(isFinishing()||request!=generation)return;if(approvedConfig!=null){try{VuBridge.save(this,secret);Presence.reset();applyHistoryConfig(approvedConfig);enrolling=false;boolean ready=approvedConfig.getJSONArray("playlists").length()>0;historyAccess(true,ready,ready?"":"Você poderá ativar o histórico após a liberação do seu pacote.");status.setText(t(ready?"Acesso liberado":"Aguardando liberação\nNenhum pacote disponível. Fale com o suporte."));}catch(Exception ignored){status.setText(t("Nao foi possivel salvar a ativacao. Tente novamente."));schedulePoll(60000);}}else if(enrollmentStatus.equals("pending")){status.setText(t("Aguardando liberação\nPara assistir, aguarde a aprovação do suporte.\nReferência: "+reference+"\nSe solicitado, informe esta referencia pelo WhatsApp."));schedulePoll(15000);}else{historyAccess(false,false,"Ativação não liberada. Fale com o suporte.");enrolling=false;stopped=true;status.setText(t("Solicitacao "+(enrollmentStatus.equals("rejected")?"rejeitada":enrollmentStatus.equals("revoked")?"revogada":"expirada")+". Fale com o suporte.\nReferencia: "+reference));}});}catch(Exception ignored){runOnUiThread(()->{inFlight=false;if(isFinishing()||request!=generation)return;status.setText(t("Não foi possível conectar\nConfira a internet. Tentaremos novamente em um minuto."));schedulePoll(60000);});}}, "vu-enrollment").start();}
    /**
     * Removing before posting keeps at most one poll queued, and no poll is queued while hidden,
     * stopped or no longer enrolling; onResume restarts the flow through begin.
     */
    private void schedulePoll(long delay){refresh.removeCallbacks(poll);if(visible&&enrolling&&!stopped)refresh.postDelayed(poll,delay);} private TextView text(LinearLayout parent,String value,int size){TextView view=new TextView(this);view.setText(t(value));view.setTextSize(size);view.setTextColor(Color.WHITE);view.setPadding(0,dp(8),0,dp(8));parent.addView(view);return view;}
    /**
     * Reposts itself every 1000 ms while visible, keeping presence, history and the update label
     * current; onPause and onDestroy remove it.
     */
    private final Runnable refreshPresence=new Runnable(){public void run(){if(presence!=null)presence.setText(t(Presence.status));renderHistory();if(update!=null){String label=Updates.buttonLabel(Updates.hint);update.setText(t("↻ "+label));update.setContentDescription(t(label));}refresh.postDelayed(this,1000);}};
    /**
     * The pre-increment makes this request override every earlier one, enrollment included. A
     * credential must be exactly 64 lowercase hex characters. With two playlists the summary reads
     * "Acesso liberado\nPacotes disponíveis: 2\n" followed by one bullet line per name. History is
     * reset only for a typed credential, and connect is re-enabled on every result path except a
     * stale one.
     */
    final void check(){final String entered=token.getText().toString().trim();final long request=++generation;historyAccess(false,false,"Conferindo ativação para o histórico…");connect.setEnabled(false);open.setEnabled(false);status.setText(t("Conferindo acesso…"));new Thread(()->{try{String secret=entered.isEmpty()?VuBridge.read(this):entered;if(!secret.matches("[a-f0-9]{64}"))throw new VuBridge.Failure("Insira a credencial de 64 caracteres gerada no painel.");JSONObject config=VuBridge.config(secret);JSONArray rows=config.getJSONArray("playlists");final StringBuilder builder=new StringBuilder(rows.length()>0?"Acesso liberado\nPacotes disponíveis: "+rows.length()+"\n":"Aguardando liberação\nNenhum pacote disponível. Fale com o suporte.");for(int index=0;index<rows.length();index++)builder.append("• ").append(rows.getJSONObject(index).getString("name")).append("\n");runOnUiThread(()->{if(isFinishing()||request!=generation)return;try{if(!entered.isEmpty())History.reset();VuBridge.save(this,secret);Presence.reset();token.setText("");applyHistoryConfig(config);status.setText(t(builder.toString()));historyAccess(true,rows.length()>0,rows.length()>0?"":"Você poderá ativar o histórico após a liberação do seu pacote.");}catch(Exception ignored){status.setText(t("Nao foi possivel proteger a credencial no Android."));}connect.setEnabled(true);});}catch(Exception failure){runOnUiThread(()->{if(isFinishing()||request!=generation)return;historyFailure(failure);connect.setEnabled(true);status.setText(t("Não foi possível conectar\n"+VuBridge.message(failure)));});}},"vu-pilot-config").start();}
    /**
     * A user-stopped flow stays stopped across resumes; only the presence refresh restarts.
     */
    @Override public void onResume(){super.onResume();visible=true;refresh.post(refreshPresence);if(!stopped)begin();}
    /**
     * With visible false, a reply that arrives later cannot schedule another poll.
     */
    @Override public void onPause(){visible=false;refresh.removeCallbacks(poll);refresh.removeCallbacks(refreshPresence);super.onPause();}
    /**
     * Bumping generation makes threads that finish after destruction skip their UI updates.
     */
    @Override public void onDestroy(){generation++;visible=false;refresh.removeCallbacks(poll);refresh.removeCallbacks(refreshPresence);super.onDestroy();}

    /**
     * historyAuthenticated means the server accepted the credential, historyAvailable means at
     * least one package is listed, and historyBusy is set while consent is posted.
     */
    boolean historyAuthenticated,historyAvailable,historyBusy;
    private boolean historyConfirmed;
    private TextView historyStatus; private Button historyOn,historyOff; private TextView watchGuidance;
    /**
     * A non-empty gate text replaces History.status in the diagnostics panel; an empty one lets
     * History.status show.
     */
    private String historyGate="Conferindo ativação para o histórico…";
    static final String HISTORY_NOTICE="Compartilhe informações de reprodução, incluindo canais, VODs, tempo assistido e qualidade de conexão observada pelo player, para ajudar o suporte a investigar problemas, falhas e erros. Os logs ficam por até 30 dias. Você pode desativar e apagar depois.";
    static final String WATCH_NOTICE="Para liberar Começar a assistir, autorize o compartilhamento do histórico em Análise de problemas. Se desativar o histórico depois, este botão ficará bloqueado novamente.";
    /**
     * Confirmed only when the server reports capture version 2; a missing field counts as 0 and
     * keeps watching blocked.
     */
    private void applyHistoryConfig(JSONObject body){historyConfirmed=body.optInt("history_capture_version",0)==2;History.update(body);}
    /**
     * Every condition must hold, so a pending withdrawal or a consent request in progress blocks
     * watching even when sharing is enabled.
     */
    final boolean canWatch(){return historyAuthenticated&&historyAvailable&&historyConfirmed&&!historyBusy&&History.supported&&History.enabled&&!History.withdrawing;}
    /**
     * newAuthorization catches only the change from unavailable to available. The diagnostics
     * panel is then opened automatically if watching is still blocked, so the consent button is in
     * view.
     */
    final void historyAccess(boolean authenticated,boolean available,String explanation){boolean newAuthorization=available&&!historyAvailable;historyAuthenticated=authenticated;historyAvailable=available;historyGate=explanation;renderHistory();if(newAuthorization&&!canWatch()&&diagnostics!=null)diagnostics.setVisibility(View.VISIBLE);}
    /**
     * Returns early until onCreate has built the history views, since historyAccess can run before
     * them.
     */
    final void renderHistory(){if(historyOn==null)return;historyOn.setEnabled(historyAvailable&&!historyBusy);historyOff.setEnabled(historyAuthenticated&&!historyBusy);historyStatus.setText(t(historyGate.isEmpty()?History.status:historyGate));open.setEnabled(canWatch());if(analysis!=null)analysis.setText(historyHeading(historyAuthenticated&&History.supported,History.enabled));watchGuidance.setText(t(historyAvailable?(historyBusy?"Confirmando sua escolha…":(canWatch()?"Histórico confirmado. Você já pode começar a assistir.":WATCH_NOTICE)):historyGate));}
    /**
     * Only a confirmed heading is styled: the word after the last space is colored green for
     * enabled or red for disabled, and made bold.
     */
    static CharSequence historyHeading(boolean confirmed,boolean enabled){String text=t("Análise de problemas · "+(confirmed?(enabled?"Histórico ativado":"Histórico desativado"):"Histórico não confirmado"));if(!confirmed)return text;int start=text.lastIndexOf(' ')+1;SpannableString label=new SpannableString(text);label.setSpan(new ForegroundColorSpan(enabled?Color.rgb(20,83,45):Color.rgb(127,29,29)),start,text.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);label.setSpan(new StyleSpan(Typeface.BOLD),start,text.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);return label;}
    /**
     * HTTP 401 or 403 from VuBridge.Failure is shown as an invalid or revoked activation; every
     * other failure is treated as a connection problem.
     */
    private void historyFailure(Exception failure){boolean revoked=failure instanceof VuBridge.Failure refusal&&(refusal.status==401||refusal.status==403);historyAccess(false,false,revoked?"Ativação inválida ou revogada. Fale com o suporte para liberar este aparelho.":"Não foi possível confirmar o histórico. Confira a conexão e toque em Conferir pacote.");}
    /**
     * A withdrawal resets History and sets withdrawing before the request, so canWatch fails at
     * once. The worker re-reads the config, requires capture version 2 and sends consent_version
     * as expected_version. The reply is marked version 2 before History.update. The last UI
     * callback runs after both success and failure, so historyBusy is always cleared.
     */
    final void consent(boolean enabled){if(historyBusy||(enabled?!historyAvailable:!historyAuthenticated))return;historyBusy=true;renderHistory();if(!enabled){History.reset();History.withdrawing=true;}new Thread(()->{String secret;try{secret=VuBridge.read(this);JSONObject currentConfig=VuBridge.config(secret);if(currentConfig.optInt("history_capture_version",0)!=2)throw new VuBridge.Failure("Atualize primeiro a API do painel para historico.");JSONObject body=VuBridge.post(secret,"history-consent",new JSONObject().put("enabled",enabled).put("notice_version","history-v3").put("expected_version",currentConfig.getInt("consent_version")));body.put("history_capture_version",2);History.withdrawing=false;History.update(body);}catch(Exception failure){runOnUiThread(()->historyFailure(failure));}runOnUiThread(()->{if(!isFinishing()){historyBusy=false;renderHistory();}});},"vu-consent").start();}
}
