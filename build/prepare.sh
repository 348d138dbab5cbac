#!/usr/bin/env bash
# Maven 의 generate-sources 단계에서 실행된다 (pom.xml).
# 1. target/aar 의 AAR 을 풀고 classes.jar 를 target/classes 에 넣는다.
# 2. Debian 의 aapt 로 src/main/res 와 AAR 리소스를 target/resources.ap_ 로 묶고 R 을 만든다.
# 3. Robolectric 이 읽는 test_config.properties 를 쓴다.
# 4. 에뮬레이터 코어 대역(stubs/mypsp_jni.c)을 target/native/libmypsp_jni.so 로 빌드한다.
set -euo pipefail
java_home="$1"
cd "$(dirname "$0")/.."
base=$(pwd)
target="$base/target"
gen="$target/generated-sources/aapt"
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/aar-unpacked" "$target/classes"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
	name=$(basename "$aar" .aar)
	dir="$target/aar-unpacked/$name"
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir"
		unzip -q -o "$aar" -d "$dir"
		if [ -f "$dir/classes.jar" ]; then
			unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
		fi
		# Debian 의 aapt 는 <id name="x"/> 를 모른다
		for xml in "$dir"/res/values*/*.xml; do
			[ -f "$xml" ] && sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$xml"
		done
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res_args+=(-S "$dir/res")
	fi
	pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
	[ -n "$pkg" ] && packages+=("$pkg")
done

rm -rf "$gen"
mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	-M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" "${res_args[@]}" \
	-I "$framework" \
	-F "$target/resources.ap_" \
	-J "$gen" \
	--extra-packages "$extra"
# 커밋된 R.java 가 이 패키지들의 R 이다
rm -f "$gen/kr/co/tordevex/mypsp/R.java" "$gen/androidx/recyclerview/R.java" "$gen/androidx/lifecycle/runtime/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=kr.co.tordevex.mypsp
PROPS

mkdir -p "$target/native"
gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
	-o "$target/native/libmypsp_jni.so" "$base/stubs/mypsp_jni.c"
