#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# into target/aar/{main,test}, puts their classes on the class path (target/classes and
# target/test-classes), and links the app's and the libraries' resources with Debian's aapt into
# target/resources.ap_ plus the libraries' R classes. The app keeps its own R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/aar-res" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
packages=()
res_args=()
for scope in main test; do
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$T/aar-x/$name"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      cp -r "$dir/res" "$T/aar-res/$name"
      # Debian's aapt is older than these libraries.
      find "$T/aar-res/$name" -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res_args+=(-S "$T/aar-res/$name")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
# Debian's aapt predates foregroundServiceType="specialUse": it links a copy without that attribute.
mkdir -p "$T/aapt"
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$T/aapt/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" \
  -F "$T/resources.ap_"
# The first commit's R.java is the app's R: aapt's copy of it is not compiled.
rm -f "$T/generated-sources/r/com/telnotro/app/R.java"
