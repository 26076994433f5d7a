#!/bin/sh
# Called by pom.xml before compilation. Unpacks the AARs that Maven copied to target/aar: their classes go to
# target/classes, their res/ is linked with the app's by Debian's aapt into target/app.apk (read by Robolectric),
# which also writes the libraries' R classes. The app keeps its own src/main/java/com/valtanix/trainer/R.java.
set -e
cd target
rm -rf aar-unpacked generated-sources/r
mkdir -p aar-unpacked generated-sources/r classes
res="" packages=""
for aar in aar/*.aar; do
    dir=aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    [ -d "$dir/res" ] || continue
    # This aapt rejects <id name="x"/> and a format on an android: attr inside a declare-styleable.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m -J generated-sources/r -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    --auto-add-overlay --extra-packages "${packages#:}" \
    -I /usr/share/android-framework-res/framework-res.apk -F app.apk
rm generated-sources/r/com/valtanix/trainer/R.java
