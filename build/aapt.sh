# Unzips the AARs that copy-dependencies put in target/aar, puts their classes in target/classes,
# and makes R and resources.ap_ (resources and assets) with Debian's aapt. $1 picks the assets
# flavour (main or group); resources-group.ap_ is the same package with the group flavour's assets.
set -e
T=target; mkdir -p $T/generated-sources/r $T/classes
S=""; P="android.common.lib"
for f in $T/aar/*.aar; do
  d=$T/aar/$(basename $f .aar); mkdir -p $d; unzip -qo $f -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -x 'META-INF/*' -d $T/classes
  [ -d $d/res ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
A=src/main/assets
[ "${1:-main}" != main ] && A="src/$1/assets"
rm -rf $T/assets && mkdir -p $T/assets && cp -r src/main/assets/. $T/assets/ && cp -r $A/. $T/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -A $T/assets -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages $P
cp $T/resources.ap_ $T/resources-group.ap_
(cd src/group && F=$(find assets -type f) && aapt remove ../../$T/resources-group.ap_ $F >/dev/null && aapt add ../../$T/resources-group.ap_ $F >/dev/null)
