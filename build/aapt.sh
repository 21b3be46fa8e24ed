#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project folder: bash build/aapt.sh TARGET_DIR
# Unpacks the AARs that maven-dependency-plugin copied to TARGET/aars/{main,test}, merges their
# classes into TARGET/aar-classes (test-only AARs: TARGET/aar-test-classes), merges the SDK's manifest
# into the example game's (TARGET/AndroidManifest.xml), then runs aapt once: R.java for
# com.m2.motusdk and every library package, and the resource apk TARGET/motusdk.ap_.
set -euo pipefail
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install -y aapt android-framework-res" >&2; exit 1; }

rm -rf "$T/aar" "$T/aar-classes" "$T/aar-test-classes" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/aar-classes" "$T/aar-test-classes" "$T/generated-sources/r"

res=() pkgs=()
unpack() { # AAR_FILE CLASSES_DIR [classes-only]
  local name d j pkg
  name=$(basename "$1" .aar); d="$T/aar/$name"
  unzip -q -o "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
  done
  [ -z "${3:-}" ] || return 0
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
  # The old support library's res clashes with AndroidX's ("showAsAction already defined"): classes only.
  if [ -d "$d/res" ] && [[ $name != com.android.support.* ]]; then
    # aapt 10 refuses a format= on attributes redeclared from android: (constraintlayout's android:alpha)
    find "$d/res" -path '*/values*/*.xml' -exec sed -Ei \
      -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' \
      -e 's/<attr (name="android:[^"]*") format="[^"]*"/<attr \1/g' {} +
    res+=(-S "$d/res")
  fi
}

shopt -s nullglob
for aar in "$T/aars/main"/*.aar; do unpack "$aar" "$T/aar-classes"; done
for aar in "$T/aars/test"/*.aar; do  # test-only AARs, e.g. androidx.test:monitor
  [ -e "$T/aars/main/${aar##*/}" ] || unpack "$aar" "$T/aar-test-classes" classes-only
done

# No manifest merger here: the SDK's permissions and application entries go into the game's manifest.
python3 - example/AndroidManifest.xml src/main/AndroidManifest.xml "$T/AndroidManifest.xml" <<'PY'
import re, sys
host, sdk = open(sys.argv[1]).read(), open(sys.argv[2]).read()
package = re.search(r'package="([^"]+)"', host).group(1)
permissions = "".join(re.findall(r"[ \t]*<uses-permission[^>]*/>\n", sdk))
entries = re.search(r"<application>\n(.*)</application>", sdk, re.S).group(1).replace("${applicationId}", package)
host = host.replace("    <application", permissions + "\n    <application", 1)
open(sys.argv[3], "w").write(host.replace("    </application>", entries + "    </application>", 1))
PY

extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx com.m2.motusdk | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors --custom-package com.m2.motusdk \
  -M "$T/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/motusdk.ap_"
