#!/usr/bin/env python3
"""The Android part of the Maven build (generate-sources phase).

Maven puts no AAR on a class path and runs no Android resource compiler, so this script:
- unzips each AAR's classes.jar (and libs/*.jar) into target/classes (test AARs: target/test-classes);
- compiles the app's, Capacitor's and every AAR's resources with aapt v1 into target/resources.ap_
  and writes R.java for the app, for Capacitor and for each AAR that has an R.txt;
- writes com/android/tools/test_config.properties, from which Robolectric loads the app.
Usage: python3 build/android.py <node_modules/@capacitor>
"""
import os, re, shutil, subprocess, sys, zipfile

CAPACITOR = os.path.abspath(sys.argv[1])
TARGET = os.path.abspath("target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.abspath("src/main/AndroidManifest.xml")
APP_PACKAGE = "com.teldatec.rocapp"
CAP_MAIN = os.path.join(CAPACITOR, "android/capacitor/src/main")


def unzip_classes(aar, into):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                jar = os.path.join(TARGET, "aar-jar.tmp")
                with open(jar, "wb") as out:
                    out.write(z.read(name))
                with zipfile.ZipFile(jar) as classes:
                    for entry in classes.namelist():
                        if not entry.startswith("META-INF/") and not entry.endswith("/"):
                            classes.extract(entry, into)
                os.remove(jar)


def rewrite_values(text):
    """What aapt v1 rejects in aapt2-era values, rewritten into a form it reads."""
    text = re.sub(r'<attr\s+name="android:lStar"\s*/>', "", text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<dimen\s+name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    return text


def copy_res(src, dst):
    os.makedirs(dst)
    for folder in sorted(os.listdir(src)):
        version = re.search(r"-v(\d+)", folder)
        if version and int(version.group(1)) >= 31:
            continue
        os.makedirs(os.path.join(dst, folder))
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            out = os.path.join(dst, folder, name)
            if not name.endswith(".xml"):
                shutil.copy(path, out)
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            text = rewrite_values(text) if folder.startswith("values") else text.replace('"@id/', '"@+id/')
            with open(out, "w", encoding="utf-8") as f:
                f.write(text)


def read_symbols(path):
    """R.txt lines: 'int[] styleable Name { ... }' or 'int type name value'."""
    symbols = []
    with open(path) as f:
        for line in f:
            parts = line.strip().split(" ", 3)
            if len(parts) == 4:
                symbols.append(parts)
    return symbols


def write_library_r(package, symbols, merged):
    by_type = {}
    for kind, rtype, name, _ in symbols:
        key = name
        if rtype == "styleable" and name == "ColorStateListItem_android_lStar":
            key = "ColorStateListItem_lStar"
        value = merged.get((rtype, key))
        if value is None:
            continue
        java_type = "int[]" if kind == "int[]" else "int"
        by_type.setdefault(rtype, []).append(f"    public static {java_type} {name} = {value};")
    folder = os.path.join(TARGET, "generated-sources/r", *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as f:
        f.write(f"package {package};\n\npublic final class R {{\n")
        for rtype, fields in sorted(by_type.items()):
            f.write(f"  public static final class {rtype} {{\n" + "\n".join(fields) + "\n  }\n")
        f.write("}\n")


def main():
    work = os.path.join(TARGET, "android")
    shutil.rmtree(work, ignore_errors=True)
    shutil.rmtree(os.path.join(TARGET, "generated-sources/r"), ignore_errors=True)
    os.makedirs(os.path.join(TARGET, "generated-sources/r"))
    res_dirs = [os.path.abspath("src/main/res"), os.path.join(CAP_MAIN, "res")]
    libraries = []
    for aar in sorted(os.listdir(os.path.join(TARGET, "aars"))):
        path = os.path.join(TARGET, "aars", aar)
        unzip_classes(path, os.path.join(TARGET, "classes"))
        folder = os.path.join(work, aar[:-4])
        with zipfile.ZipFile(path) as z:
            z.extractall(folder)
        if os.path.isdir(os.path.join(folder, "res")):
            copy_res(os.path.join(folder, "res"), os.path.join(folder, "res-aapt"))
            if os.listdir(os.path.join(folder, "res-aapt")):
                res_dirs.append(os.path.join(folder, "res-aapt"))
        if os.path.isfile(os.path.join(folder, "R.txt")):
            with open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8") as f:
                package = re.search(r'package="([^"]+)"', f.read()).group(1)
            libraries.append((package, os.path.join(folder, "R.txt")))
    for aar in sorted(os.listdir(os.path.join(TARGET, "test-aars"))):
        unzip_classes(os.path.join(TARGET, "test-aars", aar), os.path.join(TARGET, "test-classes"))

    assets = os.path.join(work, "assets")
    shutil.copytree(os.path.join(CAP_MAIN, "assets"), assets)
    shutil.copytree(os.path.abspath("src/main/assets"), assets, dirs_exist_ok=True)

    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", MANIFEST, "-I", FRAMEWORK]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-A", assets, "-J", os.path.join(TARGET, "generated-sources/r"),
                "--output-text-symbols", work, "--extra-packages", "com.getcapacitor.android",
                "-F", os.path.join(TARGET, "resources.ap_")]
    subprocess.run(command, check=True)

    merged = {(rtype, name): value for _, rtype, name, value in read_symbols(os.path.join(work, "R.txt"))}
    written = {APP_PACKAGE, "com.getcapacitor.android"}
    for package, rtxt in libraries:
        if package not in written:
            written.add(package)
            write_library_r(package, read_symbols(rtxt), merged)

    config = os.path.join(TARGET, "test-classes/com/android/tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={MANIFEST}\n"
                f"android_resource_apk={os.path.join(TARGET, 'resources.ap_')}\n"
                f"android_custom_package={APP_PACKAGE}\n")


main()
