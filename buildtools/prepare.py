#!/usr/bin/env python3
"""The Android steps of the plain Maven build (run by exec-maven-plugin in generate-sources).

usage: prepare.py <project dir> <build dir> <local Maven repository> <excluded source patterns>

1. copies src/main/java, less the excluded files, to <build>/src-included (what the compilers read);
2. unpacks the AARs that copy-dependencies put in <build>/aars: classes into <build>/classes (test-only ones into
   <build>/test-classes), res into <build>/aars/res/<name>, rewritten so that Debian's aapt 10 links it;
3. links the app's manifest, res and assets with the libraries' res (aapt), writes the R classes of the app and of each
   library and compiles them into <build>/classes;
4. writes com/android/tools/test_config.properties for Robolectric;
5. builds the native stand-ins stubs/native/<lib>.c into <build>/native/lib<lib>.so.
"""
import glob
import hashlib
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.cynelin.vivimass"


def ant_regex(pattern):
    out, i = "", 0
    while i < len(pattern):
        if pattern.startswith("**/", i):
            out, i = out + "(?:.*/)?", i + 3
        elif pattern.startswith("**", i):
            out, i = out + ".*", i + 2
        elif pattern[i] == "*":
            out, i = out + "[^/]*", i + 1
        elif pattern[i] == "?":
            out, i = out + "[^/]", i + 1
        else:
            out, i = out + re.escape(pattern[i]), i + 1
    return re.compile(out + "$")


def sync_sources(project, build, excluded):
    src = os.path.join(project, "src/main/java")
    dst = os.path.join(build, "src-included")
    patterns = [ant_regex(p) for p in re.split(r"[\s,]+", excluded) if p]
    keep = set()
    for root, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), src)
            if any(p.match(rel) for p in patterns):
                continue
            keep.add(rel)
            s, d = os.path.join(src, rel), os.path.join(dst, rel)
            st = os.stat(s)
            if os.path.exists(d) and os.stat(d).st_mtime == st.st_mtime and os.stat(d).st_size == st.st_size:
                continue
            os.makedirs(os.path.dirname(d), exist_ok=True)
            shutil.copy2(s, d)
    for root, _, files in os.walk(dst):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), dst)
            if rel not in keep:
                os.remove(os.path.join(root, f))


def unzip_classes(jar_bytes_or_path, target):
    with zipfile.ZipFile(jar_bytes_or_path) as z:
        for n in z.namelist():
            if n.endswith("/") or (n.startswith("META-INF/") and not n.endswith(".kotlin_module")):
                continue
            z.extract(n, target)


def fix_values(text):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r'<dimen\s+name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    return text


def unpack_aar(aar, work, classes_dir):
    name = os.path.basename(aar)[:-4]
    home = os.path.join(work, name)
    stamp = os.path.join(home, ".done")
    if not os.path.exists(stamp):
        shutil.rmtree(home, ignore_errors=True)
        os.makedirs(home)
        with zipfile.ZipFile(aar) as z:
            z.extractall(os.path.join(home, "aar"))
        a = os.path.join(home, "aar")
        res = os.path.join(a, "res")
        if os.path.isdir(res):
            macros, ids_declared, ids_used = {}, set(), set()
            files = [os.path.join(r, f) for r, _, fs in os.walk(res) for f in fs if f.endswith(".xml")]
            for f in files:
                t = open(f, encoding="utf-8").read()
                for m in re.finditer(r'<macro\s+name="([^"]+)">([^<]*)</macro>', t):
                    macros[m.group(1)] = m.group(2).strip()
            for f in files:
                t = open(f, encoding="utf-8").read()
                if os.path.basename(os.path.dirname(f)).startswith("values"):
                    t = fix_values(t)
                    t = re.sub(r'\s*<macro\s+name="[^"]+">[^<]*</macro>', "", t)
                    ids_declared.update(re.findall(r'<item\s+type="id"\s+name="([^"]+)"', t))
                    ids_declared.update(re.findall(r'<item\s+name="([^"]+)"\s+type="id"', t))
                for k, v in macros.items():
                    t = t.replace("@macro/" + k, v)
                ids_used.update(re.findall(r'"@\+id/([^"]+)"', t))
                open(f, "w", encoding="utf-8").write(t)
            extra = sorted(ids_used - ids_declared)
            if extra:
                os.makedirs(os.path.join(res, "values"), exist_ok=True)
                with open(os.path.join(res, "values", "zz_forward_ids.xml"), "w") as out:
                    out.write("<resources>\n" + "".join('<item type="id" name="%s"/>\n' % i for i in extra) + "</resources>\n")
        if os.path.exists(os.path.join(a, "classes.jar")):
            unzip_classes(os.path.join(a, "classes.jar"), classes_dir)
        for j in glob.glob(os.path.join(a, "libs", "*.jar")):
            unzip_classes(j, classes_dir)
        open(stamp, "w").close()
    return name, os.path.join(home, "aar")


def framework_extra(build, repo):
    """An 'android' package declaring the public framework resources of API 30-35 (absent from the API 29
    framework-res.apk) at their real ids, so that aapt can link the libraries' res that name them."""
    apk = os.path.join(build, "android-extra.apk")
    if os.path.exists(apk):
        return apk
    jar = os.path.join(repo, "org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar")
    known = set()
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK_RES], capture_output=True, text=True).stdout
    for m in re.finditer(r"spec resource 0x[0-9a-f]+ android:(\w+)/(\S+):", dump):
        known.add((m.group(1), m.group(2)))
    kinds = {"attr": '<attr name="%s"/>', "id": '<item type="id" name="%s"/>', "dimen": '<dimen name="%s">0dp</dimen>',
             "color": '<color name="%s">#000000</color>', "string": '<string name="%s">x</string>',
             "integer": '<integer name="%s">0</integer>', "bool": '<bool name="%s">false</bool>',
             "style": '<style name="%s"/>', "drawable": '<drawable name="%s">#000000</drawable>'}
    values, public = [], []
    for kind, form in kinds.items():
        out = subprocess.run(["javap", "-constants", "-cp", jar, "android.R$" + kind], capture_output=True, text=True).stdout
        for m in re.finditer(r"public static final int (\w+) = (-?\d+);", out):
            rname = m.group(1).replace("_", ".") if kind == "style" else m.group(1)
            if (kind, rname) in known:
                continue
            values.append(form % rname)
            public.append('<public type="%s" name="%s" id="0x%08x"/>' % (kind, rname, int(m.group(2)) & 0xffffffff))
    d = os.path.join(build, "android-extra")
    os.makedirs(os.path.join(d, "res/values"), exist_ok=True)
    open(os.path.join(d, "AndroidManifest.xml"), "w").write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    open(os.path.join(d, "res/values/values.xml"), "w").write("<resources>\n" + "\n".join(values) + "\n</resources>\n")
    open(os.path.join(d, "res/values/public.xml"), "w").write("<resources>\n" + "\n".join(public) + "\n</resources>\n")
    subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(d, "AndroidManifest.xml"), "-S", os.path.join(d, "res"),
                    "-F", apk], check=True, capture_output=True)
    return apk


def read_symbols(path):
    syms = {}
    for line in open(path, encoding="utf-8"):
        parts = line.rstrip("\n").split(" ", 3)
        if len(parts) == 4:
            syms[(parts[1], parts[2])] = (parts[0], parts[3])
    return syms


def write_r(package, symbols, app_syms, out_dir, final):
    by_type = {}
    for (rtype, name), (jtype, value) in symbols.items():
        jtype, value = app_syms.get((rtype, name), (jtype, value))
        by_type.setdefault(rtype, []).append((jtype, name, value))
    mod = "public static final " if final else "public static "
    lines = ["package %s;" % package, "public final class R {"]
    for rtype in sorted(by_type):
        lines.append("  public static final class %s {" % rtype)
        for jtype, name, value in sorted(by_type[rtype], key=lambda x: x[1]):
            if jtype == "int[]":
                lines.append("    %sint[] %s = %s;" % (mod, name, value.replace("{", "{").replace("}", "}")))
            else:
                lines.append("    %sint %s = %s;" % (mod, name, value))
        lines.append("  }")
    lines.append("}")
    d = os.path.join(out_dir, *package.split("."))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, "R.java"), "w").write("\n".join(lines) + "\n")


def link_resources(project, build, repo, libs):
    manifest = os.path.join(project, "src/main/AndroidManifest.xml")
    gen = os.path.join(build, "aapt")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(build, "app.ap_")
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-M", manifest,
           "-I", FRAMEWORK_RES, "-I", framework_extra(build, repo), "-F", apk, "-J", gen, "--output-text-symbols", gen]
    res = os.path.join(project, "src/main/res")
    if os.path.isdir(res):
        cmd += ["-S", res]
    for _, a in libs:
        if os.path.isdir(os.path.join(a, "res")):
            cmd += ["-S", os.path.join(a, "res")]
    assets = os.path.join(project, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    r = subprocess.run(cmd, capture_output=True, text=True)
    errors = [l for l in r.stderr.splitlines() if "ERROR" in l or "rror:" in l]
    if r.returncode != 0:
        sys.stderr.write("\n".join(errors or r.stderr.splitlines()[-40:]) + "\n")
        sys.exit("aapt failed")
    app_syms = read_symbols(os.path.join(gen, "R.txt"))
    rdir = os.path.join(build, "r-src")
    shutil.rmtree(rdir, ignore_errors=True)
    write_r(APP_PACKAGE, app_syms, {}, rdir, True)
    packages = {}
    for _, a in libs:
        rtxt, man = os.path.join(a, "R.txt"), os.path.join(a, "AndroidManifest.xml")
        if not (os.path.exists(rtxt) and os.path.exists(man)) or os.path.getsize(rtxt) == 0:
            continue
        pkg = re.search(r'package="([^"]+)"', open(man, encoding="utf-8").read()).group(1)
        packages.setdefault(pkg, {}).update(read_symbols(rtxt))
    for pkg, syms in packages.items():
        if pkg != APP_PACKAGE:
            write_r(pkg, syms, app_syms, rdir, False)
    return apk, manifest, rdir


def compile_r(project, build, rdir):
    files = [os.path.join(r, f) for r, _, fs in os.walk(rdir) for f in fs]
    digest = hashlib.sha1(b"".join(open(f, "rb").read() for f in sorted(files))).hexdigest()
    stamp = os.path.join(build, "r-src.sha1")
    if os.path.exists(stamp) and open(stamp).read() == digest:
        return
    # javac inlines R's constants: what was compiled against the old R is compiled again.
    for src, classes in ((os.path.join(build, "src-included"), "classes"), (os.path.join(project, "src/test/java"), "test-classes")):
        for root, _, fs in os.walk(src):
            out = os.path.join(build, classes, os.path.relpath(root, src))
            if fs and os.path.isdir(out):
                for c in glob.glob(os.path.join(out, "*.class")):
                    os.remove(c)
    subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "--release", "17", "-d", os.path.join(build, "classes")] + files,
                   check=True)
    open(stamp, "w").write(digest)


def build_natives(project, build, repo):
    out = os.path.join(build, "native")
    os.makedirs(out, exist_ok=True)
    # OpenCV for the JVM ships its native library inside its jar; the face library loads it by name.
    arch = {"x86_64": "x86_64", "aarch64": "ARMv8"}[os.uname().machine]
    for jar in glob.glob(os.path.join(repo, "org/openpnp/opencv/*/opencv-*.jar")):
        with zipfile.ZipFile(jar) as z:
            for n in z.namelist():
                if n.startswith("nu/pattern/opencv/linux/%s/" % arch) and n.endswith(".so"):
                    target = os.path.join(out, os.path.basename(n))
                    if not os.path.exists(target):
                        open(target, "wb").write(z.read(n))
    java_home = os.path.dirname(os.path.dirname(os.path.realpath(shutil.which("javac"))))
    for c in glob.glob(os.path.join(project, "stubs/native/*.c")):
        so = os.path.join(out, "lib%s.so" % os.path.basename(c)[:-2])
        if os.path.exists(so) and os.path.getmtime(so) >= os.path.getmtime(c):
            continue
        subprocess.run(["gcc", "-shared", "-fPIC", "-O2", "-I", os.path.join(java_home, "include"),
                        "-I", os.path.join(java_home, "include/linux"), "-o", so, c], check=True)


def main():
    project, build, repo, excluded = sys.argv[1:5]
    sync_sources(project, build, excluded)
    classes, test_classes = os.path.join(build, "classes"), os.path.join(build, "test-classes")
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    main_aars = sorted(glob.glob(os.path.join(build, "aars/main/*.aar")))
    names = {os.path.basename(a) for a in main_aars}
    libs = [unpack_aar(a, os.path.join(build, "aars/x"), classes) for a in main_aars]
    for a in sorted(glob.glob(os.path.join(build, "aars/test/*.aar"))):
        if os.path.basename(a) not in names:
            unpack_aar(a, os.path.join(build, "aars/xt"), test_classes)
    apk, manifest, rdir = link_resources(project, build, repo, libs)
    compile_r(project, build, rdir)
    cfg = os.path.join(build, "generated-test-resources/com/android/tools")
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n" % (manifest, apk, APP_PACKAGE))
    build_natives(project, build, repo)


if __name__ == "__main__":
    main()
