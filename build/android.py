#!/usr/bin/env python3
"""Android steps of the Maven build (run by exec-maven-plugin in generate-sources).

1. Copies src/main/java into target/app-sources, leaving out the files listed in build/not-built.txt.
2. Unpacks the AARs that maven-dependency-plugin copied to target/aars/{main,test}: their classes go
   into target/classes (test ones into target/test-classes), their resources into a copy that
   Debian's aapt 1 can read.
3. Merges the libraries' manifests into the app's and runs aapt: resources.ap_, the app's R, and an
   R class for each library package (non-final fields, ids taken from the app's R.txt).
4. Writes com/android/tools/test_config.properties for Robolectric.
"""
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

ANDROID = "http://schemas.android.com/apk/res/android"
ET.register_namespace("android", ANDROID)
ET.register_namespace("tools", "http://schemas.android.com/tools")

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, "target")
framework_res = sys.argv[1]
package = "com.garbelia.connect"


def copy_sources():
    listed = os.path.join(base, "build", "not-built.txt")
    left_out = {l.strip() for l in open(listed) if l.strip() and not l.startswith("#")}
    src = os.path.join(base, "src", "main", "java")
    out = os.path.join(target, "app-sources")
    shutil.rmtree(out, ignore_errors=True)
    for root, _, files in os.walk(src):
        for name in files:
            rel = os.path.relpath(os.path.join(root, name), src)
            if rel not in left_out:
                os.makedirs(os.path.join(out, os.path.dirname(rel)), exist_ok=True)
                shutil.copy2(os.path.join(src, rel), os.path.join(out, rel))


def fix_values(text):
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r'(<item type="id" name="[^"]*")\s*/>', r"\1/>", text)
    return re.sub(r'<attr\b[^>]*name="android:[^>]*>',
                  lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), text)


def unpack(scope, classes_dir):
    folder = os.path.join(target, "aars", scope)
    libs = []
    if not os.path.isdir(folder):
        return libs
    for aar in sorted(os.listdir(folder)):
        out = os.path.join(target, "aar-unpacked", scope, aar[:-4])
        stamp = os.path.join(out, ".done")
        if not os.path.exists(stamp):
            shutil.rmtree(out, ignore_errors=True)
            os.makedirs(out)
            with zipfile.ZipFile(os.path.join(folder, aar)) as z:
                z.extractall(out)
            jars = [os.path.join(out, "classes.jar")]
            if os.path.isdir(os.path.join(out, "libs")):
                jars += [os.path.join(out, "libs", j) for j in os.listdir(os.path.join(out, "libs"))]
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        for entry in z.namelist():
                            if not entry.endswith("module-info.class") and not entry.endswith("/"):
                                z.extract(entry, classes_dir)
            res = os.path.join(out, "res")
            for root, _, files in os.walk(res):
                for name in files:
                    path = os.path.join(root, name)
                    if not name.endswith(".xml"):
                        continue
                    text = open(path, encoding="utf-8").read()
                    if os.path.basename(root).startswith("values"):
                        fixed = fix_values(text)
                    else:
                        fixed = re.sub(r'"@id/', '"@+id/', text)
                    if fixed != text:
                        open(path, "w", encoding="utf-8").write(fixed)
            open(stamp, "w").close()
        manifest = os.path.join(out, "AndroidManifest.xml")
        lib_package = ET.parse(manifest).getroot().get("package") if os.path.exists(manifest) else None
        libs.append((out, lib_package))
    return libs


def merge_manifests(libs):
    tree = ET.parse(os.path.join(base, "src", "main", "AndroidManifest.xml"))
    root = tree.getroot()
    app = root.find("application")
    name_key = "{%s}name" % ANDROID
    permissions = {p.get(name_key) for p in root.findall("uses-permission")}
    components = {(c.tag, c.get(name_key)): c for c in app}
    for out, _ in libs:
        manifest = os.path.join(out, "AndroidManifest.xml")
        if not os.path.exists(manifest):
            continue
        text = open(manifest, encoding="utf-8").read().replace("${applicationId}", package)
        lib = ET.fromstring(text)
        for perm in lib.findall("uses-permission"):
            if perm.get(name_key) not in permissions:
                permissions.add(perm.get(name_key))
                app_index = list(root).index(app)
                root.insert(app_index, perm)
        lib_app = lib.find("application")
        if lib_app is None:
            continue
        for child in lib_app:
            key = (child.tag, child.get(name_key))
            if key in components:
                have = {ET.tostring(c) for c in components[key]}
                for sub in child:
                    if ET.tostring(sub) not in have:
                        components[key].append(sub)
            else:
                components[key] = child
                app.append(child)
    merged = os.path.join(target, "merged-manifest", "AndroidManifest.xml")
    os.makedirs(os.path.dirname(merged), exist_ok=True)
    tree.write(merged, encoding="utf-8", xml_declaration=True)
    return merged


def read_symbols(path):
    ids = {}
    for line in open(path):
        parts = line.split(None, 3)
        if len(parts) == 4:
            ids[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return ids


def write_library_r(libs, app_ids, out_dir):
    done = set()
    for out, lib_package in libs:
        symbols = os.path.join(out, "R.txt")
        if not lib_package or lib_package == package or lib_package in done or not os.path.exists(symbols):
            continue
        done.add(lib_package)
        types = {}
        for (kind, name), _ in read_symbols(symbols).items():
            if (kind, name) in app_ids:
                types.setdefault(kind, []).append(name)
        lines = ["package %s;" % lib_package, "", "public final class R {"]
        for kind in sorted(types):
            lines.append("    public static final class %s {" % kind)
            for name in sorted(types[kind]):
                java_type, value = app_ids[(kind, name)]
                lines.append("        public static %s %s = %s;" % (java_type, name, value))
            lines.append("    }")
        lines.append("}")
        path = os.path.join(out_dir, *lib_package.split("."), "R.java")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        open(path, "w").write("\n".join(lines) + "\n")


def main():
    copy_sources()
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    main_libs = unpack("main", classes)
    main_names = {os.path.basename(out) for out, _ in main_libs}
    test_libs = [l for l in unpack("test", test_classes) if os.path.basename(l[0]) not in main_names]
    merged = merge_manifests(main_libs)

    gen = os.path.join(target, "generated-sources", "r")
    symbols = os.path.join(target, "r-symbols")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(symbols, exist_ok=True)
    apk = os.path.join(target, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", merged, "-I", framework_res,
               "-J", gen, "--output-text-symbols", symbols, "-F", apk]
    res = os.path.join(base, "src", "main", "res")
    if os.path.isdir(res):
        command += ["-S", res]
    for out, _ in main_libs:
        if os.path.isdir(os.path.join(out, "res")):
            command += ["-S", os.path.join(out, "res")]
    assets = os.path.join(base, "src", "main", "assets")
    if os.path.isdir(assets):
        command += ["-A", assets]
    subprocess.run(command, check=True)
    app_ids = read_symbols(os.path.join(symbols, "R.txt"))
    write_library_r(main_libs, app_ids, gen)
    test_gen = os.path.join(target, "generated-test-sources", "r")
    shutil.rmtree(test_gen, ignore_errors=True)
    os.makedirs(test_gen)
    write_library_r(test_libs, app_ids, test_gen)

    config = os.path.join(target, "test-config", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % merged)
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_custom_package=%s\n" % package)


main()
