/*
 * Translates interface strings into the chosen language using rows from InterfaceLanguageData,
 * where column 0 is the source text. install must run first; until then t returns its input
 * unchanged. Lookup tries an exact match, then placeholder templates, then splitting on separators
 * and recursing.
 */
package store.jedflix.pilot;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UiText {
    private static Context app;
    private static final Map<String,String[]> exact=new HashMap<>();
    private static final List<Pattern> patterns=new ArrayList<>();
    private static final List<String[]> templates=new ArrayList<>();
    // Rows with {n} placeholders become regex templates; the rest are exact lookups.
    static { for(String[] row:InterfaceLanguageData.ROWS){
        // Only rows containing "{0}" become templates. Each {n} becomes a lazy (.+?) group and
        // literal parts are quoted, so "Episode {0}" matches "Episode 5" with group 1 "5".
        if(row[0].contains("{0}")){ Matcher m=Pattern.compile("\\{[0-9]+\\}").matcher(row[0]); StringBuilder b=new StringBuilder(); int cut=0;
            while(m.find()){ b.append(Pattern.quote(row[0].substring(cut,m.start()))).append("(.+?)"); cut=m.end(); }
            b.append(Pattern.quote(row[0].substring(cut))); patterns.add(Pattern.compile(b.toString())); templates.add(row);
        } else exact.put(row[0],row); }}

    static void install(Context context){ app=context.getApplicationContext(); }
    public static String t(String source){
        if(source==null||app==null)return source;
        // Position 0 is the source language, so no lookup is done.
        int lang=Languages.position(app); if(lang==0)return source;
        String[] translation=exact.get(source);
        if(translation!=null)return translation[lang];
        for(int i=0;i<patterns.size();i++){ Matcher m=patterns.get(i).matcher(source);
            // Group j fills {j-1}, which assumes placeholders appear in numeric order in the
            // source.
            if(m.matches()){ String value=templates.get(i)[lang]; for(int j=1;j<=m.groupCount();j++)value=value.replace("{"+(j-1)+"}",m.group(j)); return value; } }
        // Splits only on the first separator present. The -1 limit keeps trailing empty pieces,
        // and each piece is translated recursively.
        for(String join:new String[]{"\n"," · "}) if(source.contains(join)){
            String[] parts=source.split(Pattern.quote(join),-1); StringBuilder out=new StringBuilder();
            for(int i=0;i<parts.length;i++){ if(i>0)out.append(join); out.append(t(parts[i])); } return out.toString(); }
        // Strips the "↻ " prefix, translates the rest and restores the prefix. Otherwise the
        // source is returned untranslated.
        if(source.startsWith("↻ "))return "↻ "+t(source.substring(2)); return source;
    }
}
