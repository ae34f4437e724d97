#!/bin/sh
# Called by Maven (antrun) in generate-sources: unpacks the AARs onto the class path,
# makes R and the resource file with aapt, and builds the aes-jni native library.
# $1: the build directory (target), $2: the JDK's home.
set -e
target=$1
jdk=$2
aar=$target/aar
mkdir -p $target/classes $target/test-classes $target/generated-sources/r $target/native
for f in $aar/*.aar; do
    name=$(basename $f .aar)
    rm -rf $aar/$name && mkdir -p $aar/$name
    unzip -qo $f -d $aar/$name
    [ -f $aar/$name/classes.jar ] || continue
    case $name in
        androidx.test.*) unzip -qo $aar/$name/classes.jar -d $target/test-classes ;;
        *) unzip -qo $aar/$name/classes.jar -d $target/classes ;;
    esac
done
rm -rf $target/classes/META-INF $target/test-classes/META-INF
aapt package -f -m --auto-add-overlay --extra-packages com.melnykov.fab \
    -M src/main/AndroidManifest.xml -S src/main/res -S $aar/com.melnykov.floatingactionbutton/res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $target/generated-sources/r -F $target/gdb.ap_
mkdir -p $target/test-classes/com/android/tools
cat > $target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$target/gdb.ap_
android_custom_package=com.selveto.gdb
PROPS
gcc -shared -fPIC -O2 -I$jdk/include -I$jdk/include/linux src/main/c/aes-jni.c \
    -o $target/native/libaes-jni.so -lcrypto
