/*
 * Keeps one P-256 signing key in the Android keystore, signs 32-byte challenges with it, and
 * checks such signatures against a peer's public key. Keys, challenges and signatures travel as
 * lowercase hex. A public key is 64 bytes of X then Y, and a signature is 64 bytes of r then s,
 * converted to and from the DER form that the Java Signature API produces and expects. Signing and
 * verifying both feed the same DOMAIN prefix before the challenge, so a signature checks out only
 * under that prefix. Public methods catch every failure and return an empty string or 0.0.
 */
package com.tortabex.contingencycommand;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class CCPrivateSeat {
 private static final String ALIAS="ContingencyCommand.PrivateSeat.v1";
 private static final byte[] DOMAIN="ContingencyCommand.PrivateSeat.v1:".getBytes(StandardCharsets.US_ASCII);
 private static final SecureRandom RANDOM=new SecureRandom();
 /**
  * Synchronized so that two threads cannot both find the alias missing and each generate a key.
  * The first call creates a keystore key limited to SHA-256 signing, and later calls load that
  * same entry by alias.
  */
 private static synchronized KeyStore.PrivateKeyEntry key() throws Exception {
  KeyStore s=KeyStore.getInstance("AndroidKeyStore");s.load(null);
  if(!s.containsAlias(ALIAS)){KeyPairGenerator g=KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC,"AndroidKeyStore");g.initialize(new KeyGenParameterSpec.Builder(ALIAS,KeyProperties.PURPOSE_SIGN).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_SHA256).build());g.generateKeyPair();}
  return(KeyStore.PrivateKeyEntry)s.getEntry(ALIAS,null);
 }
 /**
  * Writes two lowercase characters per byte, high nibble first, so 0xA5 becomes "a5" and the
  * output is always twice the input length.
  */
 private static String hex(byte[] b){char[] x="0123456789abcdef".toCharArray();char[] y=new char[b.length*2];for(int i=0;i<b.length;i++){int v=b[i]&255;y[i*2]=x[v>>>4];y[i*2+1]=x[v&15];}return new String(y);}
 /**
  * Accepts lowercase digits only, so uppercase hex such as "A5" throws and the caller returns its
  * failure value.
  */
 private static int nibble(char c){if(c>='0'&&c<='9')return c-'0';if(c>='a'&&c<='f')return c-'a'+10;throw new IllegalArgumentException();}
 /**
  * Requires exactly 2n characters for n bytes; null, a short string or an overlong string throws
  * before any parsing.
  */
 private static byte[] unhex(String s,int n){if(s==null||s.length()!=n*2)throw new IllegalArgumentException();byte[]b=new byte[n];for(int i=0;i<n;i++)b[i]=(byte)((nibble(s.charAt(i*2))<<4)|nibble(s.charAt(i*2+1)));return b;}
 /**
  * Right-aligns the value in 32 bytes with zero padding on the left. A 256-bit value whose top bit
  * is set gives 33 bytes from toByteArray, with a leading sign byte; taking the last 32 drops that
  * byte.
  */
 private static void writeScalar(BigInteger v,byte[]out,int off){if(v.signum()<0||v.bitLength()>256)throw new IllegalArgumentException();byte[]b=v.toByteArray();int n=Math.min(b.length,32);System.arraycopy(b,b.length-n,out,off+32-n,n);}
 // DER-encoded ECDSA signature to fixed-size r||s
 private static byte[] rawSignature(byte[]der){if(der.length<8||der.length>72||der[0]!=0x30||der[1]!=der.length-2)throw new IllegalArgumentException();byte[]out=new byte[64];int p=2;for(int i=0;i<2;i++){if(p+2>der.length||der[p++]!=0x02)throw new IllegalArgumentException();int n=der[p++]&255;if(n<1||n>33||p+n>der.length)throw new IllegalArgumentException();writeScalar(new BigInteger(Arrays.copyOfRange(der,p,p+n)),out,i*32);p+=n;}if(p!=der.length)throw new IllegalArgumentException();return out;}
 // fixed-size r||s to DER-encoded ECDSA signature
 private static byte[] derSignature(byte[]raw){byte[]r=new BigInteger(1,Arrays.copyOfRange(raw,0,32)).toByteArray();byte[]s=new BigInteger(1,Arrays.copyOfRange(raw,32,64)).toByteArray();byte[]out=new byte[6+r.length+s.length];out[0]=0x30;out[1]=(byte)(out.length-2);out[2]=0x02;out[3]=(byte)r.length;System.arraycopy(r,0,out,4,r.length);int p=4+r.length;out[p++]=0x02;out[p++]=(byte)s.length;System.arraycopy(s,0,out,p,s.length);return out;}
 /**
  * 32 random bytes make 64 hex characters, the exact challenge length that sign and verify
  * require.
  */
 static String nonce(){byte[]b=new byte[32];RANDOM.nextBytes(b);return hex(b);}
 /**
  * The body may hold only lowercase letters, digits and '|', up to 300 characters, and the secret
  * must be 24 hex characters. The key bytes are zeroed in finally on every path, and any failure
  * yields an empty string instead of a 64-character tag.
  */
 static String pairMac(String secret,String body){byte[]key=null;try{if(body==null||!body.matches("[a-z0-9|]{1,300}"))return"";key=unhex(secret,12);Mac m=Mac.getInstance("HmacSHA256");m.init(new SecretKeySpec(key,"HmacSHA256"));m.update("ContingencyCommand.PrivatePair.v1:".getBytes(StandardCharsets.US_ASCII));return hex(m.doFinal(body.getBytes(StandardCharsets.US_ASCII)));}catch(Exception ignored){return"";}finally{if(key!=null)Arrays.fill(key,(byte)0);}}
 /**
  * Returns 128 hex characters: X, then Y, each padded to 32 bytes by writeScalar.
  */
 static String publicKey(){try{ECPublicKey k=(ECPublicKey)key().getCertificate().getPublicKey();byte[]b=new byte[64];writeScalar(k.getW().getAffineX(),b,0);writeScalar(k.getW().getAffineY(),b,32);return hex(b);}catch(Exception ignored){return"";}}
 /**
  * Fails with an empty string unless the challenge is exactly 64 lowercase hex characters and the
  * keystore key can be loaded.
  */
 static String sign(String challenge){try{byte[]c=unhex(challenge,32);Signature s=Signature.getInstance("SHA256withECDSA");s.initSign(key().getPrivateKey());s.update(DOMAIN);s.update(c);return hex(rawSignature(s.sign()));}catch(Exception ignored){return"";}}
 /**
  * Rebuilds the secp256r1 parameters from the curve name and the point from the two 32-byte
  * halves, then checks the DER form of r||s. Malformed hex, a point that is not on the curve, or a
  * mismatch all give 0.0; only a valid signature gives 1.0.
  */
 static double verify(String pub,String challenge,String signature){try{byte[]p=unhex(pub,64);byte[]c=unhex(challenge,32);byte[]der=derSignature(unhex(signature,64));AlgorithmParameters params=AlgorithmParameters.getInstance("EC");params.init(new ECGenParameterSpec("secp256r1"));ECParameterSpec ecParams=params.getParameterSpec(ECParameterSpec.class);ECPoint point=new ECPoint(new BigInteger(1,Arrays.copyOfRange(p,0,32)),new BigInteger(1,Arrays.copyOfRange(p,32,64)));Signature s=Signature.getInstance("SHA256withECDSA");s.initVerify(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point,ecParams)));s.update(DOMAIN);s.update(c);return s.verify(der)?1.0:0.0;}catch(Exception ignored){return 0.0;}}
}
