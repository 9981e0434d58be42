/*
 * Signs a string with the private key on a PKCS#11 smart card and returns a Base64 CMS signed-data
 * envelope that contains the data itself. Firma registers a SunPKCS11 provider for the requested
 * slot, logs into the token with the PIN, and fetches the key and certificate chain under the
 * given alias. It then adds a signing-certificate-v2 attribute holding the SHA-256 hash of the
 * signer certificate and signs with SHA256withRSA through Bouncy Castle. The output goes to
 * LastResult and errors to LastError and LastErrorDebug; the Boolean return tells which to read.
 */
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Base64;

public class FirmaDigitale {
	/**
	 * LastResult holds the Base64 text after a successful call; LastError and LastErrorDebug are
	 * set when false is returned.
	 */
	public String LastResult = "";
	public String LastError = "";
	public String LastErrorDebug = "";
	public int LastResponseCode = 0;
		
	/**
	 * Returns true only when the alias names a private-key entry and every step succeeds; all
	 * exceptions are caught and give false.
	 */
	public Boolean Firma(String Source, String SIGN_ALIAS, String CARD_PIN, String CARD_SLOT) {
		try {
			// The PKCS#11 library path comes from the pkcs11.library system property, with a fixed
			// default. The slot is appended from CARD_SLOT, so each call can target a different
			// slot.
			String pkcs11config = "name=actalis\nlibrary="+System.getProperty("pkcs11.library", "C:/Windows/System32/bit4opki.dll")+"\nslot="+CARD_SLOT;
			// configure takes inline configuration when its argument starts with "--" and returns
			// a new provider instance, leaving the registered one unchanged.
			Provider pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11config);
			// The registered provider is this call's, for its slot (InitSlot may have changed it).
			Security.removeProvider(pkcs11Provider.getName());
			Security.addProvider(pkcs11Provider);
			// Security.addProvider does nothing when a provider of the same name is already
			// registered, so repeated calls register Bouncy Castle only once. Provider
			// registration is process-wide.
			Security.addProvider(new BouncyCastleProvider());
			KeyStore ks = KeyStore.getInstance("PKCS11");
			// Loading with a null stream and the PIN logs into the token; a wrong PIN fails here
			// and ends in the catch block.
			ks.load(null, CARD_PIN.toCharArray());
			KeyStore.Entry entry = ks.getEntry(SIGN_ALIAS, new KeyStore.PasswordProtection(CARD_PIN.toCharArray()));
			// When the alias is absent, entry is null and this check is false, so a missing alias
			// also takes the no-private-key branch.
			boolean isPrivateKeyEntry = ks.entryInstanceOf(SIGN_ALIAS, KeyStore.PrivateKeyEntry.class);
			if (isPrivateKeyEntry) {
				KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
				PrivateKey pk = privateKeyEntry.getPrivateKey();
				// Get certificate chain
				Certificate[] chainx = privateKeyEntry.getCertificateChain();
				// Copy the cert chain into a X509Certificate list, keeping its order
				// (signer certificate first).
				ArrayList <X509Certificate> certsin = new ArrayList <X509Certificate>();
				for (int  i = 0; i < chainx.length; i++) {
					certsin.add((X509Certificate)chainx[i]);
				}
				// Element 0 of the chain is the signer certificate; it is hashed below and also
				// passed as the signer identity.
				X509Certificate cert = certsin.get(0);
				String digestAlgorithm = "SHA-256";
				MessageDigest sha = MessageDigest.getInstance(digestAlgorithm);
				// SHA-256 over the DER encoding of the certificate, matching the id_sha256
				// identifier placed in ESSCertIDv2.
				byte[] digestedCert = sha.digest(cert.getEncoded());
				
				AlgorithmIdentifier aiSha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
				ESSCertIDv2 essCert1 = new ESSCertIDv2(aiSha256,digestedCert); //certificate of signer
				ESSCertIDv2[]  essCert1Arr = {essCert1};
				SigningCertificateV2 scv2 = new SigningCertificateV2(essCert1Arr);
				Attribute certHAttribute = new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(scv2));
				ASN1EncodableVector v = new ASN1EncodableVector();
				v.add(certHAttribute);
				AttributeTable at = new AttributeTable(v);
				//Set the attribute table
				CMSAttributeTableGenerator attrGen = new DefaultSignedAttributeTableGenerator(at);
				SignerInfoGeneratorBuilder genBuild = new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider());
				genBuild.setSignedAttributeGenerator(attrGen);
				//set up the generator
				CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
				//add the signerInfo to the generator
				ContentSigner shaSigner = new JcaContentSignerBuilder("SHA256withRSA").build(pk);
				SignerInfoGenerator sifGen = genBuild.build(shaSigner, new X509CertificateHolder(cert.getEncoded()));
				gen.addSignerInfoGenerator(sifGen);
				// create a store of the certificate chain for the signer (including the signer cert)
				JcaCertStore jcaCertStore = new JcaCertStore(certsin);
				// add the collection of certs to the generator
				gen.addCertificates(jcaCertStore);
				 // get the message bytes
				byte[] plainfile = Source.getBytes();
				CMSTypedData msg = new CMSProcessableByteArray(plainfile);

				// generate the signature - encapsulate must be set to TRUE otherwise a detached signature will be returned
				CMSSignedData sigData = gen.generate(msg, true);

				// The DER-encoded signed data is Base64-encoded. The result is ASCII, so building
				// a String from it with the default charset keeps it intact.
				byte[] encoded = sigData.getEncoded();
				byte[] encodedb64 = Base64.encode(encoded);
				String encodedString = new String(encodedb64);
				LastResult = encodedString;
				return true;
			} else {
				LastError = "Il certificato specificato non ha una chiave privata";
				LastErrorDebug = "";
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LastError = "Errore non previsto durante la firma digitale";
			LastErrorDebug = e.getMessage();
			return false;
		}
	}
}
