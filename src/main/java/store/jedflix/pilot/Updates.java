/*
 * Checks a fixed HTTPS location for a signed release manifest, downloads the matching APK into
 * app-private storage, and verifies it before it is offered for install. home starts a background
 * check at most once every six hours per process, from two specific activities. check fetches the
 * manifest and parse authenticates it against the installed app's pinned signing certificate,
 * while observe and restore turn the result into the shared volatile hint that buttonLabel
 * renders. download streams the APK to update.part, hashing as it goes, and renames it to
 * update.apk only after verify passes. Install progress is tracked separately in the vu_updates
 * preferences through rememberInstall, installTarget, installComplete and clearInstall.
 */
package store.jedflix.pilot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Locale;

import org.json.JSONObject;

/**
 * All state lives in static fields, so every caller in the process shares one hint, one check flag
 * and one download lock.
 */
public final class Updates {
    /**
     * Callback for download: update receives each new whole percentage, and cancelled is polled
     * before the request, on every chunk read, and after hashing and verification.
     */
    interface Progress { void update(int percent); boolean cancelled(); }
    /**
     * Immutable snapshot of update state; a new instance replaces the old one rather than being
     * mutated, so a reader of the volatile field sees release, percent and flags together.
     */
    static final class Hint { final Release release; final int percent; final boolean downloading; final boolean ready; Hint(Release r,int p,boolean d,boolean y){release=r;percent=p;downloading=d;ready=y;} }
    /**
     * Label precedence is downloading, then ready, then a known release, then the bare title; for
     * example a Hint with downloading true and percent 42 yields the title plus the 42% download
     * text, whatever ready says.
     */
    static volatile Hint hint=new Hint(null,0,false,false); static String buttonLabel(Hint h){String r="Atualizações do Jedflix"; return h.downloading?r+" · "+"Baixando… "+h.percent+"%":(h.ready?r+" · "+"Pronto para instalar":(h.release!=null?r+" · "+"Nova versão":r));}
    /**
     * Does nothing while a download is running, so progress is not overwritten; a release not
     * newer than the installed versionCode clears the hint, so an update already installed stops
     * being advertised.
     */
    static void observe(Context c,Release r) throws Exception{
        if(hint.downloading) return;
        if(r.code<=installed(c).versionCode){
            hint=new Hint(null,0,false,false);
            return;
        }
        // An already downloaded APK counts as ready only if it still verifies against this release.
        boolean ready=false;
        if(apk(c).exists()){
            try{verify(c,apk(c),r);ready=true;}catch(Exception ignored){}
        }
        hint=new Hint(r,ready?100:0,false,ready);
    }
    /**
     * Rebuilds the hint from the manifest saved by check so state survives a process restart; the
     * saved bytes pass through full signature verification again, and any failure resets the hint
     * to empty.
     */
    static void restore(Context c){
        if(hint.downloading) return;
        try{
            SharedPreferences p=c.getSharedPreferences("vu_updates",Context.MODE_PRIVATE); String m=p.getString("manifest","");
            if(!m.isEmpty()) observe(c,parse(c,m.getBytes("UTF-8")));
        }catch(Exception ignored){hint=new Hint(null,0,false,false);}
    }
    /**
     * MAX is 100 MiB, 104,857,600 bytes. checking and lastCheck throttle home; lastCheck lives
     * only in memory, so the six-hour window restarts with the process.
     */
    static final String BASE="https://vu.jedflix.store/vu-updates/"; static final long MAX=100*1024*1024L; static volatile boolean checking; static long lastCheck;
    /**
     * SHA-256 of the only signing certificate accepted, as lowercase hex to match the output of
     * hex.
     */
    static final String PIN="dfad2f8c1ac5f45bb80fbd058ea898768e7fe1a5cfd306a54f07b80b7262a1d7";
    /**
     * Any field outside its range rejects the whole manifest, and a missing key makes the JSON
     * getter throw. The url must be derived exactly from code and hash, so for versionCode 90010
     * it has to be BASE, then jedflix-90010-, the 64-character hash and .apk, tying the address to
     * the content it must hash to.
     */
    public static final class Release { final int code; final String name; final String hash; final long size; final String url; Release(JSONObject j) throws Exception { code=j.getInt("versionCode"); name=j.getString("versionName"); hash=j.getString("sha256"); size=j.getLong("size"); url=j.getString("url"); if(!j.getString("package").equals("store.jedflix.pilot")||code<90_008||!name.matches("[A-Za-z0-9.\\-]{1,50}")||!hash.matches("[a-f0-9]{64}")||size<1_000_000||size>MAX||!url.equals(BASE+"jedflix-"+code+"-"+hash+".apk")||j.getInt("minSdk")>Build.VERSION.SDK_INT) throw new IOException("Manifesto incompatível"); } }
    /**
     * Each byte is masked with 255 before formatting so negative bytes print as two digits, e.g.
     * -1 becomes ff rather than a sign-extended value.
     */
    static String hex(byte[] b){StringBuilder s=new StringBuilder();for(byte x:b)s.append(String.format(Locale.US,"%02x",x&255));return s.toString();}
    /**
     * Requires exactly one signer: a package with no signature array or with several signers fails
     * before the fingerprint is compared, and on success the raw certificate bytes are returned
     * for building a public key.
     */
    static byte[] certificate(PackageInfo pkg) throws Exception{if(pkg==null||pkg.signatures==null||pkg.signatures.length!=1)throw new IOException("Assinatura ausente");byte[]cert=pkg.signatures[0].toByteArray();if(!hex(MessageDigest.getInstance("SHA-256").digest(cert)).equals(PIN))throw new IOException("Assinatura diferente");return cert;}
    static PackageInfo installed(Context c) throws Exception{return c.getPackageManager().getPackageInfo(c.getPackageName(),PackageManager.GET_SIGNATURES);}
    // The manifest payload must be signed with the key of the pinned certificate of the installed app.
    static Release parse(Context c,byte[] raw) throws Exception{if(raw.length>16*1024)throw new IOException();JSONObject env=new JSONObject(new String(raw,"UTF-8"));byte[]payload=Base64.decode(env.getString("payload"),Base64.DEFAULT),sig=Base64.decode(env.getString("signature"),Base64.DEFAULT);Certificate certificate=CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate(installed(c))));Signature v=Signature.getInstance("SHA256withRSA");v.initVerify(certificate.getPublicKey());v.update(payload);if(!v.verify(sig))throw new IOException("Manifesto não autenticado");return new Release(new JSONObject(new String(payload,"UTF-8")));}
    /**
     * Refuses any address outside BASE and disables redirects, so a response cannot move the
     * request elsewhere; identity encoding keeps Content-Length equal to the bytes read, which
     * download compares against the manifest size.
     */
    static HttpURLConnection connection(String u)throws Exception{if(!u.startsWith(BASE))throw new IOException();HttpURLConnection h=(HttpURLConnection)new URL(u).openConnection();h.setInstanceFollowRedirects(false);h.setConnectTimeout(10000);h.setReadTimeout(15000);h.setUseCaches(false);h.setRequestProperty("Accept-Encoding","identity");return h;}
    /**
     * Any non-200 status fails the check. The body is read under the same 16384-byte cap that
     * parse applies, and the raw envelope is saved only after parse succeeds, so restore never
     * rereads a manifest that failed verification.
     */
    static Release check(Context c)throws Exception{HttpURLConnection h=connection(BASE+"stable.json");try{if(h.getResponseCode()!=200)throw new IOException("Atualização indisponível");ByteArrayOutputStream out=new ByteArrayOutputStream();try(InputStream in=h.getInputStream()){byte[]b=new byte[2048];int n;while((n=in.read(b))!=-1){if(out.size()+n>16*1024)throw new IOException();out.write(b,0,n);}}byte[]raw=out.toByteArray();Release r=parse(c,raw);observe(c,r);c.getSharedPreferences("vu_updates",Context.MODE_PRIVATE).edit().putString("manifest",new String(raw,"UTF-8")).apply();return r;}finally{h.disconnect();}}
    static File apk(Context c){return new File(c.getFilesDir(),"update.apk");}
    /**
     * Checks run cheapest first: newer versionCode and exact size, then the file's SHA-256 against
     * the manifest hash, then the archive's signer, package name, versionCode and versionName. Any
     * mismatch throws, and callers treat a throw as not ready.
     */
    static void verify(Context c,File f,Release r)throws Exception{if(r.code<=installed(c).versionCode||f.length()!=r.size)throw new IOException("Versão ou tamanho inválido");MessageDigest d=MessageDigest.getInstance("SHA-256");try(FileInputStream in=new FileInputStream(f)){byte[]b=new byte[65536];int n;while((n=in.read(b))!=-1)d.update(b,0,n);}if(!hex(d.digest()).equals(r.hash))throw new IOException("Download incompleto ou alterado");PackageInfo p=c.getPackageManager().getPackageArchiveInfo(f.getAbsolutePath(),PackageManager.GET_SIGNATURES);certificate(p);if(!p.packageName.equals(c.getPackageName())||p.versionCode!=r.code||!r.name.equals(p.versionName))throw new IOException("APK incompatível");}

    /**
     * Uses commit rather than apply so the target versionCode is written synchronously, and a
     * failed write throws instead of being lost.
     */
    static void rememberInstall(Context context, int code) throws IOException {
        if (!context.getSharedPreferences("vu_updates", Context.MODE_PRIVATE).edit().putInt("install_target", code).commit()) throw new IOException("Estado não salvo");
    }

    static int installTarget(Context context) {
        return context.getSharedPreferences("vu_updates", Context.MODE_PRIVATE).getInt("install_target", 0);
    }

    /**
     * A zero target means none was recorded, so it never counts as complete; otherwise any current
     * versionCode at or above the target does, e.g. target 90010 with current 90011 gives true.
     */
    static boolean installComplete(int target, int current) {
        return target > 0 && current >= target;
    }

    static void clearInstall(Context context) {
        context.getSharedPreferences("vu_updates", Context.MODE_PRIVATE).edit().remove("install_target").apply();
    }

    /**
     * Synchronized on the class, so only one download runs at a time. Bytes go to update.part and
     * are hashed while written; the stream fails past the manifest size, after ten minutes or on
     * cancel, and a missing Content-Length makes parseLong throw. Progress is reported only when
     * the whole percent changes, e.g. 1,000,000 of 2,000,000 bytes gives 50. On any failure the
     * part file is deleted and the hint reset; only a verified file replaces update.apk.
     */
    static synchronized void download(Context c,Release r,Progress p)throws Exception{if(p.cancelled())throw new IOException("Cancelado");File temporary=new File(c.getFilesDir(),"update.part");HttpURLConnection h=connection(r.url);long started=SystemClock.elapsedRealtime();hint=new Hint(r,0,true,false);try{if(r.code<=installed(c).versionCode||h.getResponseCode()!=200)throw new IOException();if(Long.parseLong(h.getHeaderField("Content-Length"))!=r.size)throw new IOException("Tamanho inesperado");MessageDigest digest=MessageDigest.getInstance("SHA-256");try(InputStream in=h.getInputStream();FileOutputStream out=new FileOutputStream(temporary)){byte[]b=new byte[65536];long total=0;int read,last=-1;while((read=in.read(b))!=-1){if(p.cancelled()||SystemClock.elapsedRealtime()-started>600_000)throw new IOException("Cancelado ou tempo esgotado");total+=read;if(total>r.size)throw new IOException();out.write(b,0,read);digest.update(b,0,read);int percent=(int)(total*100/r.size);if(percent!=last){ hint=new Hint(r,percent,true,false); p.update(percent); last=percent;}}out.getFD().sync();if(p.cancelled()||total!=r.size||!hex(digest.digest()).equals(r.hash))throw new IOException("Download incompleto");}verify(c,temporary,r);if(p.cancelled())throw new IOException("Cancelado");File f=apk(c);if(f.exists()&&!f.delete())throw new IOException();if(!temporary.renameTo(f))throw new IOException();}catch(Throwable e){h.disconnect();temporary.delete();hint=new Hint(r,0,false,false);throw e;}h.disconnect();hint=new Hint(r,100,false,true);}
    /**
     * Only the two named home activities trigger a check, at most once every 21,600,000 ms, and
     * never while one is running; the first check runs at once because lastCheck starts at zero.
     * The dialog appears only for activities other than PilotActivity that still have focus and
     * are not finishing. All errors are dropped, and finally resets checking.
     */
    public static void home(Activity a){final String cls=a.getClass().getName();if((!cls.equals("com.super.tela.xc.activities.XCHomeActivity") && !cls.equals("store.jedflix.pilot.PilotActivity"))||checking||(SystemClock.elapsedRealtime()-lastCheck<6*60*60*1000L&&lastCheck!=0))return;checking=true;lastCheck=SystemClock.elapsedRealtime();new Thread(new Runnable(){public void run(){try{restore(a.getApplicationContext());final Release r=check(a.getApplicationContext());if(r.code>installed(a).versionCode && !cls.equals("store.jedflix.pilot.PilotActivity"))a.runOnUiThread(new Runnable(){public void run(){if(!a.isFinishing()&&a.hasWindowFocus())new AlertDialog.Builder(a).setTitle(UiText.t("Atualização disponível")).setMessage(UiText.t("Jedflix "+r.name+". A instalação preserva sua ativação.")).setNegativeButton(UiText.t("Depois"),null).setPositiveButton(UiText.t("Ver atualização"),new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int i){a.startActivity(new Intent(a,UpdateActivity.class));}}).show();}});}catch(Exception quiet){}finally{checking=false;}}},"vu-update-check").start();}
}
