/*
 * A command-line tool that reads the en and ru properties files from data/lang. For each
 * non-English language it prints replacement lines for English keys that are missing there. For
 * each missing key it collects every English key with the same English text, and reuses the first
 * translation found under one of them. Output is printed as key=value lines under a language-code
 * header.
 */
package com.braveno.airships;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public strictfp class TranslationPatcher {
  public static void main(String[] args) throws FileNotFoundException, IOException {
    HashMap<String, ArrayList<String>> knownLangKeys = new HashMap<String, ArrayList<String>>();
    HashMap<String, HashMap<String, ArrayList<String>>> langValuesToKeys = new HashMap<String, HashMap<String, ArrayList<String>>>();
    HashMap<String, HashMap<String, String>> langKeysToValues = new HashMap<String, HashMap<String, String>>();
    
    for (String lc : new String[] { "en", "ru" }) {
      ArrayList<String> ks = new ArrayList<String>();
      HashMap<String, ArrayList<String>> v2k = new HashMap<String, ArrayList<String>>();
      HashMap<String, String> k2v = new HashMap<String, String>();
      knownLangKeys.put(lc, ks);
      langValuesToKeys.put(lc, v2k);
      langKeysToValues.put(lc, k2v);
      
      BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(new File("data/lang/" + lc + ".properties")), "UTF-8"));
      String l = null;
      while ((l = r.readLine()) != null) {
        // Only the first '=' splits a line, so values may contain '='. Lines without '=', or with
        // an empty key, are skipped.
        if (!l.contains("=")) { continue; }
        String k = l.split("=", 2)[0];
        String v = l.split("=", 2)[1];
        if (k.isEmpty()) { continue; }
        ks.add(k);
        ArrayList<String> vks;
        if (v2k.containsKey(v)) {
          vks = v2k.get(v);
        } else {
          vks = new ArrayList<String>();
          v2k.put(v, vks);
        }
        vks.add(k);
        // A repeated key keeps its last value here, while ks and the value index keep every
        // occurrence.
        k2v.put(k, v);
      }
      r.close();
    }

    ArrayList<String> enKeys = knownLangKeys.get("en");
    // Languages are visited in HashMap order, and English is skipped because it is the reference.
    for (String lc : knownLangKeys.keySet()) {
      if (lc.equals("en")) { continue; }
      
      System.out.println(lc);
      
      nextEnKey:
      for (String k : enKeys) {
        if (knownLangKeys.get(lc).contains(k)) { continue; }
        
        // The value index lists keys in file order and includes k itself. Since k is absent from
        // the target language, the first other English key that has a translation wins.
        for (String altEnKey : langValuesToKeys.get("en").get(langKeysToValues.get("en").get(k))) {
          if (langKeysToValues.get(lc).containsKey(altEnKey)) {
            System.out.println(k + "=" + langKeysToValues.get(lc).get(altEnKey));
            continue nextEnKey;
          }
        }
      }
      
      System.out.println();
    }
  }
}
