#!/usr/bin/env bash
# Run by Maven in generate-sources: puts each AAR's classes in target/classes and links the app's
# and the AARs' resources with Debian's aapt into R.java and target/resources.ap_.
set -e
command -v aapt >/dev/null || { apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip; }
cd target
rm -rf aar && mkdir -p aar classes generated-sources/r
res=(-S ../src/main/res) packages=()
for file in dependency/*.aar; do
  dir=aar/$(basename "$file" .aar)
  unzip -qo "$file" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay "${res[@]}" --extra-packages "$extra" \
  -M ../src/main/AndroidManifest.xml -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
