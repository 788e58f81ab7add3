#!/usr/bin/env bash
# Build steps Maven has no plugin for: unpack the AARs onto the class path, link the resources with
# Debian's aapt (R for the app and each library, the resource table for Robolectric), turn the
# bracelet SDK's .aidl files into Java, and compile the native-lib stand-in with gcc.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/generated-sources/aidl $T/native

# AARs: classes.jar (and any jar in libs/) into target/classes; res kept for aapt
for aar in $T/aar/*.aar; do
    d=${aar%.aar}
    if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
        rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/*'
        for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes -x 'META-INF/*'; done
    fi
done

# resources: the app's res over the libraries' res
res_args=()
packages=()
for lib in appcompat-1.2.0:androidx.appcompat appcompat-resources-1.2.0:androidx.appcompat.resources \
           core-1.3.0:androidx.core recyclerview-1.1.0:androidx.recyclerview \
           circleimageview-3.1.0:de.hdodenhof.circleimageview pictureselector-v2.7.3-rc10:com.luck.picture.lib \
           fragment-1.2.5:androidx.fragment media-1.2.1:androidx.media glide-4.12.0:com.bumptech.glide; do
    dir=$T/aar/${lib%%:*}/res
    [ -d "$dir" ] && res_args+=(-S "$dir")
    packages+=("${lib##*:}")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $T/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

# what Robolectric reads to find the manifest and the resource table
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.lanratra.ibraceletplus.rswaves
PROPS

# the vendor's host names, answered by the server stand-in on this machine
printf '127.0.0.1 %s\n' localhost api.vendor.example download.vendor.example \
    download.dialserver.example download.firmware-server.example > $T/hosts

# bracelet SDK interfaces
if [ -d stubs/aidl ]; then
    find stubs/aidl -name 'I*.aidl' | while read -r f; do
        aidl -I stubs/aidl -o $T/generated-sources/aidl "$f"
    done
fi

# native-lib stand-in
if [ -d stubs/native ]; then
    jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
    gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o $T/native/libnative-lib.so stubs/native/*.c
fi
