#!/bin/sh
# Run by Maven (generate-sources) after the AARs are copied to $1/aar-files: unpacks them, puts their
# jars into $1/classes, and links their resources and src/main/res with Debian's aapt2 into
# $1/resources.apk, each resource at the id that the first commit's R.java files give it.
set -e
T="$1"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/res-zips" "$T/r-all" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/res-zips" "$T/r-all" "$T/classes" "$T/generated-sources/r"
libs=""
for f in "$T"/aar-files/*.aar; do
    n=$(basename "$f" .aar)
    unzip -qo "$f" -d "$T/aar/$n"
    for j in "$T/aar/$n/classes.jar" "$T"/aar/"$n"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
    done
    if [ -d "$T/aar/$n/res" ]; then
        # android:lStar is API 31; the API 29 framework apk lacks it.
        find "$T/aar/$n/res" -path '*/values*/*.xml' -exec sed -i \
            's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' {} +
        aapt2 compile --dir "$T/aar/$n/res" -o "$T/res-zips/$n.zip"
        libs="$libs -R $T/res-zips/$n.zip"
    fi
done
aapt2 compile --dir src/main/res -o "$T/res-zips/app.zip"

# "public static int name = 2130903040;" inside "class color" becomes
# "com.lanrono.tube42:color/name = 0x7f030000"; styleables are left out, styles take their dots back.
awk '/static final class/ { type = $5 }
     /public static int [A-Za-z0-9_]+ = [0-9]+;/ && type != "styleable" {
         name = $4; if (type == "style") gsub(/_/, ".", name)
         sub(/;/, "", $6); printf "com.lanrono.tube42:%s/%s = 0x%08x\n", type, name, $6 }' \
    src/main/java/com/lanrono/tube42/R.java src/main/java/androidx/recyclerview/R.java \
    > "$T/stable-ids.txt"

aapt2 link --auto-add-overlay --manifest src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    $libs -R "$T/res-zips/app.zip" --stable-ids "$T/stable-ids.txt" --java "$T/r-all" \
    --extra-packages com.google.android.exoplayer2.ui:com.google.android.exoplayer2.core:androidx.core:androidx.media:androidx.lifecycle.runtime:androidx.customview.poolingcontainer \
    -o "$T/resources.apk"

# The library R classes are compiled; the app's and recyclerview's come from src/main/java.
(cd "$T/r-all" && find . -name R.java ! -path './com/lanrono/tube42/*' ! -path './androidx/recyclerview/*' \
    -exec cp --parents {} ../generated-sources/r/ \;)
