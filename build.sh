#!/usr/bin/env bash
# Run by Maven in generate-sources, from the project folder, with the JDK's home as $1.
# 1. Unpacks the AARs that Maven copied to target/aar, puts their classes where javac and
#    surefire see them (target/classes), and makes R.java and the resources apk with Debian's aapt.
# 2. Builds the native proxy engine's stand-in, stubs/engine/proxy.c, into target/native.
# 3. Makes the vendor-server stand-in's key and the trust store the app trusts it by, once.
set -euo pipefail
java_home=$1
t=target
u=$t/aar-unpacked
rm -rf "$u" "$t/generated-sources/r"
mkdir -p "$u" "$t/classes" "$t/generated-sources/r" "$t/native" "$t/stubs"

res=(-S src/main/res)
pkgs=()
for aar in "$t"/aar/*.aar; do
    d=$u/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # Debian's aapt takes no <id/> tag in values files.
        { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's|<id name="\([^"]*\)"[^/]*/>|<item type="id" name="\1"/>|g'
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.apk" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$t/native/libproxy-lib.so" stubs/engine/proxy.c

if [ ! -f "$t/stubs/trust.p12" ]; then
    san=$(grep -v '^#' stubs/hosts | awk 'NF { printf "%sdns:%s", sep, $2; sep="," }')
    keytool -genkeypair -alias vendor -keyalg RSA -keysize 2048 -validity 3650 -dname CN=vendor \
        -ext "SAN=$san" -storetype PKCS12 -keystore "$t/stubs/server.p12" -storepass changeit -keypass changeit
    keytool -exportcert -alias vendor -keystore "$t/stubs/server.p12" -storepass changeit -file "$t/stubs/server.cer"
    keytool -importcert -noprompt -alias vendor -file "$t/stubs/server.cer" -storetype PKCS12 \
        -keystore "$t/stubs/trust.p12" -storepass changeit
fi
