#!/bin/bash
# Build steps Maven has no plugin for: the AARs' classes on the class path, R and the resource
# package from one aapt run, and the native engine stand-in (stubs/native) built with gcc.
# Usage: android-build.sh <build dir> <framework-res.apk>
set -euo pipefail
out=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)

# Each AAR's classes.jar, res/ and manifest; its classes go to the main or the test class path.
mkdir -p "$out/classes" "$out/test-classes"
for scope in main test; do
  dest="$out/classes"
  [ $scope = test ] && dest="$out/test-classes"
  for aar in "$out/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$out/aar/$scope/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"
      mkdir -p "$dir"
      unzip -qo "$aar" 'classes.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" || [ $? -eq 11 ]
      [ -f "$dir/classes.jar" ] && { unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$dest" || [ $? -eq 11 ]; }
    fi
  done
done

# One aapt run over the app's res and every AAR's res: R for the app and for each library whose
# R.txt names resources.
res_args=()
packages=()
for dir in "$out"/aar/main/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$extra"

# The native engine stand-in, built once and copied under each library name that
# System.loadLibrary asks for.
mkdir -p "$out/native"
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O1 -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$out/native/libcross_native.so" "$root"/stubs/native/*.c
for lib in engineInitializer juce_native cross_native_ts; do
  cp "$out/native/libcross_native.so" "$out/native/lib$lib.so"
done
