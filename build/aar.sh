#!/usr/bin/env bash
# Maven puts no AAR on the class path: this unpacks each AAR that the build copied to
# TARGET/aar, puts its classes in TARGET/classes and makes the R classes of all of them
# with Debian's aapt (AARs hold no R classes).
set -euo pipefail
target=$1
cd "$target"
rm -rf aar-unpacked generated-sources/r
mkdir -p aar-unpacked classes generated-sources/r
res=()
packages=()
for aar in aar/*.aar; do
    dir=aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d classes
    fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        manifest=$dir/AndroidManifest.xml
    fi
done
aapt package -m -J generated-sources/r -M "$manifest" "${res[@]}" --auto-add-overlay --non-constant-id \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -I /usr/share/android-framework-res/framework-res.apk
