#!/usr/bin/env bash
# Stand-in per la smart card (CNS) del medico: crea un token PKCS#11 SoftHSM2 (Debian softhsm2)
# nella cartella data, con il suo softhsm2.conf, e vi genera due coppie di chiavi RSA con
# certificato autofirmato: CNS0 (autenticazione) e Firma_CNS (firma dei documenti).
# Uso: stubs/softhsm-token.sh CARTELLA PIN  ->  stampa il numero di slot da passare a InitSlot.
# Poi: export SOFTHSM2_CONF=CARTELLA/softhsm2.conf e -Dpkcs11.library=$LIB (vedi README).
set -euo pipefail
dir=$(mkdir -p "$1" && cd "$1" && pwd)
pin=$2
lib=${PKCS11_LIBRARY:-/usr/lib/softhsm/libsofthsm2.so}
mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
slot=$(softhsm2-util --init-token --free --label MTSist --so-pin "$pin$pin" --pin "$pin" | grep -o '[0-9]*$')
printf 'name=token\nlibrary=%s\nslot=%s\n' "$lib" "$slot" > "$dir/pkcs11.cfg"
for alias in CNS0 Firma_CNS; do
	keytool -genkeypair -alias "$alias" -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 3650 \
		-dname "CN=Medico di prova $alias, O=MTSist, C=IT" -keystore NONE -storetype PKCS11 \
		-addprovider SunPKCS11 -providerArg "$dir/pkcs11.cfg" -storepass "$pin" >/dev/null
done
echo "$slot"
