#!/usr/bin/env bash
# "libs": unpacks the AARs that Maven copied to libs/target/aars, their classes into libs/target/classes
# and the rest into libs/target/aar/<name>. "app": runs Debian's aapt over the app's and the AARs'
# resources (app/target: R.java, R.txt, resources.ap_) and writes an R class for each library package
# with the values aapt gave the app.
set -euo pipefail
cd "$(dirname "$0")/.."
A=libs/target/aar
if [ "$1" = libs ]; then
  rm -rf "$A"; mkdir -p "$A" libs/target/classes
  for aar in libs/target/aars/*.aar; do
    d=$A/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d libs/target/classes; done
    # aapt v1 rejects a format on the redeclaration of a framework attribute
    [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      's/(<attr name="android:[A-Za-z]+") format="[^"]*"/\1/g; s/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
  done
  exit 0
fi
T=app/target; G=$T/generated-sources/r
rm -rf "$G" "$T/ids" "$T/rtxt"; mkdir -p "$G" "$T/ids/values" "$T/rtxt"
res=(); for d in "$A"/*/res; do res+=(-S "$d"); done
# every @id used anywhere, declared once, so forward references resolve
grep -rhoE '@id/[A-Za-z0-9_]+' src/main/res "$A"/*/res 2>/dev/null | sort -u | sed -E 's#@id/(.*)#  <item type="id" name="\1"/>#' \
  | { echo '<resources>'; cat; echo '</resources>'; } > "$T/ids/values/ids.xml"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$T/ids" "${res[@]}" -A src/main/assets \
  -J "$G" --output-text-symbols "$T/rtxt" -F "$T/resources.ap_"
for d in "$A"/*/; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && [ ! -f "$G/${pkg//.//}/R.java" ] || continue
  mkdir -p "$G/${pkg//.//}"
  # a name aapt didn't give the app (material's abc_input_method_navigation_guard) keeps the value 0
  awk -v pkg="$pkg" 'NR==FNR { v[$2" "$3]=$0; next }
    { k=$2" "$3; line=(k in v) ? v[k] : $0; if (!(k in v) && $1=="int") sub(/0x[0-9a-f]+$/, "0", line)
      split(line, f, " "); val=line; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", val)
      if (f[1]=="int[]") { gsub(/[{}]/, "", val); val="{" val "}" }
      body[f[2]]=body[f[2]] "    public static " f[1] " " f[3] " = " val ";\n" }
    END { print "package " pkg ";\npublic final class R {"; for (t in body) print "  public static final class " t " {\n" body[t] "  }"; print "}" }' \
    "$T/rtxt/R.txt" "$d/R.txt" > "$G/${pkg//.//}/R.java"
done
