#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/: unpacks the AARs that target/aars holds, puts their
# classes into target/classes and builds resources.ap_ and the libraries' R classes with Debian's
# aapt. The committed R.java stays the app's R; res/values/public.xml pins its ids.
set -e
rm -rf aar-x generated-sources/aapt
mkdir -p aar-x classes generated-sources/aapt
S=
P=
for a in aars/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d classes -x 'META-INF/*'; fi
  done
  if [ -d "$d/res" ]; then
    # aapt 1 rejects <id name="x"/> in values
    find "$d/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
    S="$S -S $d/res"
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $S \
  --extra-packages "${P#:}" -A ../src/main/assets -F resources.ap_ -J generated-sources/aapt \
  --output-text-symbols .
rm generated-sources/aapt/com/prisaza/bitpocket/R.java
