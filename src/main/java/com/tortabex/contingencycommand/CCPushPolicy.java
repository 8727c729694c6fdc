/*
 * Decides whether a push payload may be shown. It checks the local switches, the owner, the
 * binding match, notice id format and novelty, text length limits and expiry.
 */
package com.tortabex.contingencycommand;

import java.util.Map;

final class CCPushPolicy {
 static boolean accepts(boolean enabled, boolean allowed, String owner, String binding, String seen, Map<String,String> data, long now) {
  if(!enabled||!allowed||owner==null||owner.isEmpty()||binding==null||binding.isEmpty()||!binding.equals(data.get("binding_id")))return false;
  String id=data.get("notice_id");String title=data.get("title");String body=data.get("body");
  // The seen list is matched as "|id|", so a stored "123" does not make "12" count as seen.
  if(id==null||!id.matches("[0-9]{1,20}")||seen.contains("|"+id+"|")||title==null||body==null||title.length()>200||body.length()>2500)return false;
  // A missing or non-numeric expires_at is rejected, and expires_at must be strictly later than
  // now.
  try{return Long.parseLong(data.get("expires_at"))>now;}catch(Exception ignored){return false;}
 }
}
