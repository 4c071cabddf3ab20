#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the aars that it copied to target/aar, puts their classes
# beside the project's (main ones in target/classes, test ones in target/test-classes), and compiles
# src/main/res with the aars' resources into the R classes and target/resources.apk, which
# Robolectric loads through src/test/resources/com/android/tools/test_config.properties. The app
# ships no assets; the tests' go into that apk, where Robolectric reads assets from.
set -euo pipefail
cd "$(dirname "$0")/target"
res=(-S ../src/main/res)
packages=()
mkdir -p classes test-classes generated-sources/r
for aar in aar/main/*.aar aar/test/*.aar; do
    dir=aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    scope=$(basename "$(dirname "$aar")")
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$([ "$scope" = main ] && echo classes || echo test-classes)"
    if [ "$scope" = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # aapt (v1) knows no <id name="…"/>: it reads the same as <item type="id" name="…"/>
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -A ../src/test/assets -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.apk
