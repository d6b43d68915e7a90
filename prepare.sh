#!/usr/bin/env bash
# Run by the pom before Kotlin compiles: unzips the classes of aars.txt into target/classes (main)
# and target/test-classes (test), then makes the R classes of the app and of those AARs with aapt.
set -e
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { apt-get update -q && apt-get install -y -q aapt android-framework-res; }
T=target/aar
if [ ! -f $T/done ]; then
  rm -rf $T
  for scope in main test; do
    mkdir -p $T/$scope
    { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
      grep "^$scope " aars.txt | while read -r _ g v t artifacts; do
        for a in $artifacts; do
          echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
        done
      done
      echo '</dependencies></project>'; } > $T/$scope.xml
    mvn -B -q -f $T/$scope.xml dependency:copy-dependencies -DoutputDirectory=$scope
    out=target/classes; [ $scope = test ] && out=target/test-classes
    mkdir -p $out
    for f in $T/$scope/*; do
      n=$(basename "$f"); jars="$f"
      if [[ $n == *.aar ]]; then
        d=$T/x/$n; mkdir -p $d; unzip -q -o "$f" -d $d
        jars=$(ls $d/classes.jar $d/libs/*.jar 2>/dev/null || true)
      fi
      for j in $jars; do unzip -qq -o "$j" -d $out -x module-info.class 'META-INF/versions/*' 'META-INF/*.SF' 'META-INF/*.RSA' 2>/dev/null; done
    done
  done
  touch $T/done
fi
# aapt (v1) reads neither aapt2's <id name="x"/> nor core's android:lStar attribute.
res=() pkgs=()
for d in $T/x/*; do
  [ -d $d/res ] || continue
  find $d/res -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' {} +
  res+=(-S $d/res)
  [ -s $d/R.txt ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
mkdir -p target/gen
aapt package -f -m --auto-add-overlay -I $FW -M src/main/AndroidManifest.xml -F target/resources.ap_ -J target/gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -S src/main/res "${res[@]}"
javac -nowarn -d target/classes $(find target/gen -name R.java)
