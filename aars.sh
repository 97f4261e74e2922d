#!/bin/bash
# Unpacks the AARs on $1 (main) and $2 (test) onto the class paths, then links their resources
# and src/main/res with Debian's aapt into target/aar/res.ap_ and compiles each package's R.
set -e
out=target/aar
rm -rf $out && mkdir -p $out/gen target/classes target/test-classes
res="" packages=""
unpack() {
  for aar in ${1//:/ }; do
    dir=$out/$(basename $aar .aar)
    unzip -qo $aar -d $dir
    [ -f $dir/classes.jar ] && unzip -qo $dir/classes.jar -d $2 -x 'META-INF/*'
    [ -d $dir/res ] && res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
  done
}
unpack "$1" target/classes
unpack "$2" target/test-classes
aapt package -f -m --auto-add-overlay --extra-packages ${packages#:} -M src/main/AndroidManifest.xml \
  -S src/main/res $res -I /usr/share/android-framework-res/framework-res.apk -J $out/gen -F $out/res.ap_
javac -nowarn -d target/classes $(find $out/gen -name R.java)
