/*
 * Instrumentation that runs the support checks inside the app process when started. Pure checks
 * cover classification, payload contents, ManualReport timing rules and History filtering. A live
 * PilotActivity is then used to inspect the wrapped layout and focus links without clicking, so
 * nothing is sent. Any thrown error ends the run with a FAIL result and RESULT_CANCELED.
 */
package store.jedflix.pilot;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public final class SupportTests extends Instrumentation {
    /**
     * start() makes Instrumentation invoke onStart on its own thread.
     */
    @Override public void onCreate(Bundle args){super.onCreate(args);start();}
    /**
     * The AssertionError is caught by onStart's outer catch and reported as FAIL.
     */
    static void check(boolean ok){if(!ok)throw new AssertionError();}
    @Override public void onStart(){
        Bundle out=new Bundle();
        try{
            // The wrapper exercises the cause-chain walk, since only the cause matches.
            check(Support.classify(new RuntimeException(new UnknownHostException("https://secret?password=x"))).code.equals("dns"));
            check(Support.classify(new SocketTimeoutException("secret")).code.equals("timeout"));
            check(Support.classify(new SSLException("secret")).code.equals("tls"));
            check(Support.classify(null).code.equals("unknown"));
            // A plain Exception whose message looks like a URL must not leak into the JSON, which
            // the next two checks verify.
            JSONObject p=Support.payload(Support.classify(new Exception("https://secret?password=x")),1234567890,"aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
            check(p.length()==4&&p.getJSONObject("payload").length()==3);
            check(!p.toString().contains("secret")&&!p.toString().contains("password")&&!p.toString().contains("http://"));
            check(p.getString("kind").equals("playback_error"));
            // Pins the wait rule: a negative start gives 0, start 1000 with now 32000 gives 31,
            // and now 0 gives 0.
            check(ManualReport.waiting(-1,90000)==0&&ManualReport.waiting(1000,32000)==31&&ManualReport.waiting(1000,0)==0);
            // Buffering becomes reportable exactly at 11000 with start 1000, and not at 10999.
            check(!ManualReport.needsReport("buffering",false,1000,10999));
            check(ManualReport.needsReport("buffering",false,1000,11000));
            check(!ManualReport.needsReport("buffering",false,-1,99000));
            check(ManualReport.needsReport("idle",true,-1,1000));
            check(!ManualReport.needsReport("idle",false,-1,99000));
            check(!ManualReport.needsReport("paused",false,1000,99000));
            check(!ManualReport.needsReport("playing",true,1000,99000));
            JSONObject report=ManualReport.report(Support.classify(null),1234567890,"bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb",683,"buffering",31,History.safeContent("42","Episode test","episode"));
            check(report.getString("kind").equals("playback_report"));
            JSONObject reportPayload=report.getJSONObject("payload");
            check(reportPayload.getBoolean("confirmed")&&reportPayload.getLong("waiting_seconds")==31&&reportPayload.getJSONObject("content").getString("name").equals("Episode test"));
            // Expects History disabled and a URL-like name rejected for live content.
            check(!History.enabled&&History.safeContent("42","https://secret?password=x","live")==null);
            final Activity activity=startActivitySync(new Intent(getTargetContext(),PilotActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            // A one-element array carries an error out of the main-thread Runnable.
            final Throwable[] failure=new Throwable[1];
            // Views are created and inspected on the main thread, and the activity is finished in
            // every outcome.
            runOnMainSync(new Runnable(){@Override public void run(){try{
                LinearLayout content=new LinearLayout(activity); Button player=new Button(activity); player.setId(View.generateViewId()); content.addView(player);
                ViewGroup root=(ViewGroup)Support.attachView(activity,content); check(root.getChildAt(0)==content&&root.getChildCount()==2);
                Button support=(Button)root.getChildAt(1); check(support.getText().toString().equals("Enviar diagnostico ao suporte"));
                // The focus links both ways are the ones built by Support.linkFocus.
                check(player.getNextFocusDownId()==support.getId()&&support.getNextFocusUpId()==player.getId());
                Button manual=ManualReport.attach(activity); check(manual!=null&&manual.getText().toString().equals("Relatar problema")&&manual.isFocusable());
                check(manual.getParent()==activity.findViewById(android.R.id.content));
                check(manual.getVisibility()==View.GONE); ManualReport.visibility(manual,true); check(manual.getVisibility()==View.VISIBLE);
                ManualReport.visibility(manual,false); check(manual.getVisibility()==View.GONE);
            }catch(Throwable error){failure[0]=error;}finally{activity.finish();}}});
            // Rethrowing sends a main-thread failure to the outer catch.
            if(failure[0]!=null)throw failure[0];
            out.putString(Instrumentation.REPORT_KEY_STREAMRESULT,"PASS: classification, explicit manual report payload, wait bounds, sensitive content rejection, player button and TV focus. No report sent.\n");
            finish(Activity.RESULT_OK,out);
        }catch(Throwable ignored){out.putString(Instrumentation.REPORT_KEY_STREAMRESULT,"FAIL: support diagnostic checks\n");finish(Activity.RESULT_CANCELED,out);}    }
}
