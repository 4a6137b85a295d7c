#!/usr/bin/env bash
# Run by pom.xml (generate-sources): unpacks each AAR that Maven copied into target/aar-files,
# puts its classes into target/classes, and has Debian's aapt make R (for this app and for every
# AAR's package) and target/resources.ap_ from src/main/res and the support library's resources.
set -euo pipefail
target=$1
res=()
pkgs=()
mkdir -p "$target/classes" "$target/generated-sources/r"
for aar in "$target"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "$dir/classes.jar")
    fi
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    pkgs+=("$pkg")
    # support 28's resources only: the androidx 1.0.0 ones that firebase brings clash with them
    case $pkg in android.support.*) [ -d "$dir/res" ] && res+=(-S "$dir/res") ;; esac
done
aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$target/resources.ap_"
