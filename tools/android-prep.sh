#!/usr/bin/env bash
# Build step (Maven antrun, generate-sources): puts the AARs' classes on the class paths, runs Debian's
# aapt over the app's and the AARs' resources (R sources + resources.ap_ for Robolectric), and makes the
# hosts file and TLS stores that point the app's host names at the servers on this machine.
set -euo pipefail
target=$1; framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar-x; rm -rf "$work" "$target/generated-sources/r"; mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
pkgs=(); resargs=()
for aar in "$target"/aar/all/*.aar; do
  name=$(basename "$aar" .aar); dir=$work/$name
  mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  if [ -f "$target/aar/main/$name.aar" ]; then out=$target/classes; else out=$target/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' 'module-info.class'
  done
  if [ -d "$dir/res" ]; then
    # aapt here knows API 29: drop newer qualifiers, rewrite aapt2-only syntax.
    find "$dir/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])$' -exec rm -rf {} +
    find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
    find "$dir/res/values" -name '*.xml' -exec sed -i -E '/android:lStar/d' {} + 2>/dev/null || true
    resargs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" -S "$base/src/main/res" "${resargs[@]}" \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
core_r=$target/generated-sources/r/androidx/core/R.java
if ! grep -q ColorStateListItem_android_lStar "$core_r"; then
  sed -i -E 's#(public static final int ColorStateListItem_alpha=([^;]+);)#\1\n        public static final int ColorStateListItem_android_lStar=\2;#' "$core_r"
fi
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=de.ixdevo.x.mail
EOF
# Host names of the app and of the test domain -> this machine; a certificate for them, trusted by the runs.
hosts="mail.postbox.example autoconfig.levitest.example levitest.example mail.levitest.example"
echo "127.0.0.1 $hosts" > "$target/hosts"
tls=$target/stub-tls
if [ ! -f "$tls/truststore.jks" ]; then
  mkdir -p "$tls"
  san=$(for h in $hosts localhost; do printf 'dns:%s,' "$h"; done)
  keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=mail.postbox.example \
    -ext "SAN=${san%,}" -keystore "$tls/server.jks" -storepass changeit -keypass changeit -storetype JKS
  keytool -exportcert -alias stub -keystore "$tls/server.jks" -storepass changeit -file "$tls/stub.cer"
  keytool -importcert -noprompt -alias stub -file "$tls/stub.cer" -keystore "$tls/truststore.jks" -storepass changeit -storetype JKS
fi
