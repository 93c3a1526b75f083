/*
 * Turns a playback failure into a coarse category and HTTP status, and wraps a player's content
 * view with a button that sends that category to support. attach resolves the Activity and calls
 * attachView, which calls snapshot and then classify once. The failure, timestamp and event id are
 * captured at that point, so a retry after a failed send reuses the same event id. A click opens a
 * confirmation dialog, the POST runs on a background thread, and the result is shown back on the
 * UI thread.
 */
package store.jedflix.pilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.exoplayer2.PlaybackException;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.IdentityHashMap;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public final class Support {
    /**
     * Immutable result: code is one of "dns", "timeout", "tls", "http", "format", "decoder" or
     * "unknown", and http is 0 unless a valid status was read.
     */
    static final class Failure { final String code; final int http;
        Failure(String c,int h){code=c;http=h;} }
    // Walks the cause chain (bounded, cycle-safe); player error codes are read reflectively.
    static Failure classify(Throwable root){
        // playback keeps the first errorCode field found on any link. depth++<12 allows at most 12
        // links, and seen stops a cause loop from revisiting a link.
        Throwable t=root; int playback=0; int depth=0;
        IdentityHashMap<Throwable,Boolean> seen=new IdentityHashMap<>();
        while(t!=null&&depth++<12&&!seen.containsKey(t)){
            seen.put(t,true);
            // A direct network exception anywhere in the chain wins at once. A RuntimeException
            // wrapping an UnknownHostException misses on link one and returns "dns" on link two.
            if(t instanceof UnknownHostException) return new Failure("dns",0);
            if(t instanceof SocketTimeoutException) return new Failure("timeout",0);
            if(t instanceof SSLException) return new Failure("tls",0);
            try{
                Class<?> c=t.getClass();
                if(c.getName().equals("com.google.android.exoplayer2.upstream.HttpDataSource$InvalidResponseCodeException")){
                    int code=c.getField("responseCode").getInt(t);
                    // A status outside 100–599 is reported as 0, so http is either a real status
                    // or 0.
                    return new Failure("http",code>=100&&code<=599?code:0);
                }
                // Types without a public errorCode field throw NoSuchFieldException, which the
                // empty catch absorbs before the walk moves to the cause.
                if(playback==0)playback=c.getField("errorCode").getInt(t);
            }catch(Exception ignored){}
            t=t.getCause();
        }
        // Reached when no direct match was found, including a null root, where playback stays 0
        // and the result ends as "unknown".
        if(playback==PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT||playback==PlaybackException.ERROR_CODE_TIMEOUT)return new Failure("timeout",0);
        if(playback==PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)return new Failure("http",0);
        // The ranges rely on the ordering of the PlaybackException constants named at each end.
        if((playback>=PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED&&playback<=PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED)||playback==PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE)return new Failure("format",0);
        if(playback>=PlaybackException.ERROR_CODE_DECODER_INIT_FAILED&&playback<=PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED)return new Failure("decoder",0);
        return new Failure("unknown",0);
    }

    /**
     * Only the category and status are copied out of the Failure, never an exception message. This
     * gives four top-level keys and three inside payload, which the tests assert.
     */
    static JSONObject payload(Failure f,long happenedAt,String id)throws Exception{
        return new JSONObject().put("event_id",id).put("kind","playback_error")
            .put("happened_at",happenedAt).put("payload",new JSONObject()
            .put("code",f.code).put("http_status",f.http)
            .put("app_version","1.7-piloto.38-correcao-tv-teste"));
    }

    /**
     * Reads a public "player" field from the Activity and calls Player.getPlayerError on it. A
     * missing field, missing method or other reflection failure yields "unknown" rather than
     * throwing.
     */
    static Failure snapshot(Activity a){
        try{
            Object player=a.getClass().getField("player").get(a);
            Object error=Class.forName("com.google.android.exoplayer2.Player")
                .getMethod("getPlayerError").invoke(player);
            return classify(error instanceof Throwable?(Throwable)error:null);
        }catch(Exception e){return new Failure("unknown",0);}
    }

    /**
     * If the Activity cannot be obtained, the original content is returned, so the caller still
     * shows the player without the button.
     */
    public static View attach(Object player,View content){
        try{
            Activity activity=(Activity)player.getClass().getMethod("getActivity")
                .invoke(player);
            return attachView(activity,content);
        }catch(Exception e){return content;}
    }

    static void observe(Activity a,String kind,long happenedAt){ManualReport.observe(a,kind,happenedAt);}
    static void leave(Activity a){ManualReport.leave(a);}

    /**
     * A null Activity returns content unwrapped.
     */
    static View attachView(Activity activity,View content){
        if(activity==null)return content;
        final Failure failure=snapshot(activity);
        final long happenedAt=System.currentTimeMillis()/1000;
        final String eventId=History.uuid();
        LinearLayout root=new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(17,24,39));
        // Height 0 with weight 1 lets the content take all space left after the button, which
        // keeps its natural height below it.
        root.addView(content,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        final Button button=new Button(activity);
        // The id must exist before linkFocus, because the focus links store it.
        button.setId(View.generateViewId());
        button.setText(UiText.t("Enviar diagnostico ao suporte"));
        root.addView(button,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        linkFocus(content,button);
        button.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View view){
                // Skips the dialog when the Activity is already closing.
                if(activity.isFinishing())return;
                new AlertDialog.Builder(activity)
                .setTitle(UiText.t("Enviar diagnostico ao suporte"))
                .setMessage(UiText.t("Enviar ao administrador do Jedflix Vu o tipo de falha ("+failure.code+"), codigo HTTP ("+failure.http+"), versao do aplicativo e horario, associados a este aparelho. Sem senha, URL ou nome do conteudo. O registro fica no painel de diagnosticos por 30 dias."))
                .setNegativeButton(UiText.t("Cancelar"),null)
                .setPositiveButton(UiText.t("Enviar"),new DialogInterface.OnClickListener(){
                    @Override public void onClick(DialogInterface dialog,int which){
                        // Disabling before the thread starts prevents a second send while one is
                        // in flight.
                        button.setEnabled(false);
                        button.setText(UiText.t("Enviando diagnostico..."));
                        new Thread(new Runnable(){
                            @Override public void run(){
                                boolean sent=false;
                                try{
                                    String identity=VuBridge.read(activity.getApplicationContext());
                                    // sent becomes true only when an identity exists and post
                                    // returns without throwing. An empty identity counts as not
                                    // sent.
                                    if(!identity.isEmpty()){VuBridge.post(identity,"events",
                                        payload(failure,happenedAt,eventId));sent=true;}
                                }catch(Exception ignored){}
                                final boolean ok=sent;
                                activity.runOnUiThread(new Runnable(){
                                    @Override public void run(){
                                        if(activity.isFinishing())return;
                                        button.setText(UiText.t(ok
                                            ?"Diagnostico enviado":"Tentar enviar diagnostico novamente"));
                                        // After success the button stays disabled; after failure
                                        // it is re-enabled with a retry label.
                                        button.setEnabled(!ok);
                                        Toast.makeText(activity,ok
                                            ?"Enviado ao painel do suporte."
                                            :"Envio nao confirmado. Confira a internet e tente novamente.",
                                            Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        },"vu-support").start();
                    }
                }).show();
            }
        });
        return root;
    }

    // Lets D-pad navigation move from any button in the content down to the support button.
    private static void linkFocus(View view, Button support){
        // Depth-first over the tree: every Button gets the support button below it. The support
        // button's up target is overwritten by each visible Button, so the last visible one in
        // traversal order wins.
        if(view instanceof Button){
            view.setNextFocusDownId(support.getId());
            if(view.getVisibility()==View.VISIBLE){
                support.setNextFocusUpId(view.getId());
            }
        }
        if(view instanceof ViewGroup){
            ViewGroup group=(ViewGroup)view;
            for(int i=0;i<group.getChildCount();i++)linkFocus(group.getChildAt(i),support);
        }
    }
}
