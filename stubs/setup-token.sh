#!/usr/bin/env bash
# Stand-in for the card's PKCS#11 module: a SoftHSM2 token, "MscTestCard" (user PIN 1234), with
# test RSA keys and certificates made here with openssl and loaded with pkcs11-tool:
#   01 "Signing certificate"    keyUsage nonRepudiation, with a qcStatements extension
#   02 "Encryption certificate" keyUsage keyEncipherment
# Their PEM copies and the CA's are left in $TOKEN_DIR (default /tmp/msc-token) for tests.
# UbuntuSysModule looks for the Gemalto module at /usr/lib/pkcs11/libgclib.so: it is linked to
# SoftHSM2's library. Run as root; running it again makes the token anew.
set -euo pipefail
module=/usr/lib/softhsm/libsofthsm2.so
dir=${TOKEN_DIR:-/tmp/msc-token}
rm -rf "$dir" && mkdir -p "$dir" && cd "$dir"

softhsm2-util --delete-token --token MscTestCard >/dev/null 2>&1 || true
softhsm2-util --init-token --free --label MscTestCard --so-pin 12345678 --pin 1234 >/dev/null

cat > ext.cnf <<'CNF'
[sign]
keyUsage = critical, nonRepudiation
# qcStatements: QcCompliance (0.4.0.1862.1.1)
1.3.6.1.5.5.7.1.3 = DER:30:0a:30:08:06:06:04:00:8e:46:01:01
[enc]
keyUsage = critical, keyEncipherment
CNF
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 3650 \
    -subj "/C=HU/O=Test CA/CN=Test CA" 2>/dev/null
id=1
for kind in sign enc; do
    openssl req -newkey rsa:2048 -nodes -keyout $kind.key -out $kind.csr \
        -subj "/C=HU/O=Test/CN=Test User $kind" 2>/dev/null
    openssl x509 -req -in $kind.csr -CA ca.pem -CAkey ca.key -set_serial $((1000 + id)) -days 3650 \
        -extfile ext.cnf -extensions $kind -out $kind.pem 2>/dev/null
    openssl pkcs8 -topk8 -nocrypt -in $kind.key -outform DER -out $kind.key.der
    openssl x509 -in $kind.pem -outform DER -out $kind.der
    label=$([ $kind = sign ] && echo Signing || echo Encryption)
    pkcs11-tool --module $module --token-label MscTestCard --login --pin 1234 \
        --write-object $kind.key.der --type privkey --id 0$id --label "$label key" >/dev/null
    pkcs11-tool --module $module --token-label MscTestCard --login --pin 1234 \
        --write-object $kind.der --type cert --id 0$id --label "$label certificate" >/dev/null
    id=$((id + 1))
done

mkdir -p /usr/lib/pkcs11
ln -sf "$module" /usr/lib/pkcs11/libgclib.so
echo "setup-token: token MscTestCard ready in SoftHSM2, certificates in $dir"
