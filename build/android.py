#!/usr/bin/env python3
"""Android build step for Maven (generate-sources): unpacks the AARs that maven-dependency-plugin
copied, puts their classes on the class paths, links the resources with Debian's aapt and writes the
R classes of the app and of each library. Usage: android.py <framework-res.apk>
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
FRAMEWORK = sys.argv[1]
APP_PACKAGE = "com.solranor.bio_x"


def unpack(aar_dir, out_dir, classes_dir):
    """Unzips each AAR and its jars' classes; returns {aar name: unpacked folder}."""
    unpacked = {}
    for aar in sorted(os.listdir(aar_dir)) if os.path.isdir(aar_dir) else []:
        name = aar[:-4]
        dest = os.path.join(out_dir, name)
        if not os.path.isdir(dest):
            zipfile.ZipFile(os.path.join(aar_dir, aar)).extractall(dest)
        jars = [os.path.join(dest, "classes.jar")]
        libs = os.path.join(dest, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in jars:
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    for entry in z.namelist():
                        if entry != "META-INF/MANIFEST.MF" and not entry.endswith("/"):
                            z.extract(entry, classes_dir)
        unpacked[name] = dest
    return unpacked


def rewrite_library_res(src, dst):
    """Copies an AAR's res folder, rewritten into what aapt v1 against API 29 accepts."""
    for folder in os.listdir(src):
        version = re.search(r"-v(\d+)", folder)
        if version and int(version.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for f in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, f)
            out = os.path.join(dst, folder, f)
            if not f.endswith(".xml"):
                shutil.copy(path, out)
                continue
            text = open(path, encoding="utf-8").read()
            if folder.startswith("values"):
                text = re.sub(r"<id name=", "<item type=\"id\" name=", text)
                text = re.sub(r"(<item type=\"id\" name=\"[^\"]*\")\s*/>", r"\1/>", text)
                text = re.sub(r"(<attr name=\"android:[^\"]*\")\s+format=\"[^\"]*\"", r"\1", text)
                text = re.sub(r"<attr format=\"[^\"]*\"\s+(name=\"android:)", r"<attr \1", text)
                text = re.sub(r"<dimen name=\"([^\"]*)\">([^<]*%)</dimen>",
                              r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
            else:
                text = re.sub(r"\"@id/", "\"@+id/", text)
            open(out, "w", encoding="utf-8").write(text)


def stage_app_res(src, dst):
    """Copies the app's res; aapt v1 has no navigation type, so graphs go to xml/."""
    if os.path.isdir(dst):
        shutil.rmtree(dst)
    shutil.copytree(src, dst)
    nav = os.path.join(dst, "navigation")
    if os.path.isdir(nav):
        os.makedirs(os.path.join(dst, "xml"), exist_ok=True)
        for f in os.listdir(nav):
            shutil.move(os.path.join(nav, f), os.path.join(dst, "xml", f))
        os.rmdir(nav)
    for folder, _, files in os.walk(dst):
        for f in files:
            if f.endswith(".xml"):
                path = os.path.join(folder, f)
                text = open(path, encoding="utf-8").read()
                if "@navigation/" in text:
                    open(path, "w", encoding="utf-8").write(text.replace("@navigation/", "@xml/"))


def read_symbols(path):
    symbols = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(" ", 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_library_r(package, names, app_symbols, out_dir):
    by_type = {}
    for key in sorted(names):
        if key in app_symbols:
            by_type.setdefault(key[0], []).append((key[1],) + app_symbols[key])
    lines = [f"package {package};", "", "public final class R {"]
    for rtype, entries in sorted(by_type.items()):
        lines.append(f"    public static final class {rtype} {{")
        for name, jtype, value in entries:
            if jtype == "int[]":
                value = "{" + value.strip("{} ") + "}"
            lines.append(f"        public static {jtype} {name} = {value};")
        lines.append("    }")
    lines.append("}")
    path = os.path.join(out_dir, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w", encoding="utf-8").write("\n".join(lines) + "\n")


def main():
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-aar-classes")
    libraries = unpack(os.path.join(TARGET, "aars"), os.path.join(TARGET, "aar"), classes)
    unpack(os.path.join(TARGET, "test-aars"), os.path.join(TARGET, "aar"), test_classes)

    staged = os.path.join(TARGET, "res-staged")
    stage_app_res(os.path.join(ROOT, "src/main/res"), os.path.join(staged, "app"))
    res_dirs = [os.path.join(staged, "app")]
    # Material first among the libraries: with several -S the first one wins.
    for name in sorted(libraries, key=lambda n: (not n.startswith("material-"), n)):
        res = os.path.join(libraries[name], "res")
        if os.path.isdir(res):
            out = os.path.join(staged, name)
            if not os.path.isdir(out):
                rewrite_library_res(res, out)
            res_dirs.append(out)

    gen = os.path.join(TARGET, "generated-sources", "r")
    gen_libs = os.path.join(TARGET, "generated-sources", "r-libs")
    symbols_dir = os.path.join(TARGET, "aapt")
    for d in (gen, gen_libs, symbols_dir):
        shutil.rmtree(d, ignore_errors=True)
        os.makedirs(d)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml")]
    for d in res_dirs:
        command += ["-S", d]
    command += ["-A", os.path.join(ROOT, "src/main/assets"), "-I", FRAMEWORK, "-J", gen,
                "--output-text-symbols", symbols_dir, "-F", os.path.join(symbols_dir, "resources.ap_")]
    subprocess.run(command, check=True)

    app_symbols = read_symbols(os.path.join(symbols_dir, "R.txt"))
    packages = {}
    for name, folder in libraries.items():
        r_txt = os.path.join(folder, "R.txt")
        manifest = os.path.join(folder, "AndroidManifest.xml")
        if not (os.path.isfile(r_txt) and os.path.isfile(manifest)):
            continue
        package = re.search(r"package=\"([^\"]+)\"", open(manifest, encoding="utf-8").read()).group(1)
        if package != APP_PACKAGE:
            packages.setdefault(package, set()).update(read_symbols(r_txt).keys())
    for package, names in packages.items():
        write_library_r(package, names, app_symbols, gen_libs)

    config = os.path.join(test_classes, "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    open(config, "w").write(
        f"android_merged_manifest={os.path.join(ROOT, 'src/main/AndroidManifest.xml')}\n"
        f"android_resource_apk={os.path.join(symbols_dir, 'resources.ap_')}\n"
        f"android_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    main()
