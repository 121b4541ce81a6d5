#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin in generate-sources).

- unpacks the AARs that dependency:build-classpath listed in target/aars.txt and puts their classes
  into target/classes, where javac, kotlinc and surefire find them;
- rewrites the AARs' res/ so that Debian's aapt 1 reads it, then runs aapt on the app's res/ and the
  AARs' res/, which writes the app's R.java and target/app-res.ap_ (resources, manifest, assets);
- writes for every other R package (the project's and the AARs') an R whose nested classes extend
  the app's, so that library and project code find each field under its own package;
- writes Robolectric's test_config.properties.
Usage: android_build.py <basedir> <app package>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE, APP = sys.argv[1], sys.argv[2]
TARGET = os.path.join(BASE, 'target')
AAR_DIR = os.path.join(TARGET, 'aar')
COMPAT = os.path.join(TARGET, 'aar-compat-res')
GEN = os.path.join(TARGET, 'generated-sources', 'aapt')
CLASSES = os.path.join(TARGET, 'classes')
MANIFEST = os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MAX_API = 29
# R packages that the project's code imports or lives in, besides the app's own
PROJECT_R = [
    'com.obtazo.common', 'com.obtazo.commonandroid', 'com.obtazo.discover', 'com.obtazo.mediabrowser',
    'com.obtazo.history', 'com.obtazo.statement', 'com.obtazo.fileserver', 'com.obtazo.qrcodelib',
    'com.obtazo.adv', 'com.obtazo.android.kwiksync', 'com.obtazo.android.kwiksync.webdav',
    'com.obtazo.android.sync', 'com.obtazo.android.neroconnect', 'com.obtazo.android.webdavbrowser',
    'com.obtazo.android.backup', 'com.obtazo.android.backupapp', 'com.obtazo.android.commonui',
    'com.obtazo.android.common',
]


def unpack_aars():
    aars = []
    listing = os.path.join(TARGET, 'aars.txt')
    paths = open(listing).read().strip().split(os.pathsep) if os.path.exists(listing) else []
    os.makedirs(CLASSES, exist_ok=True)
    for path in filter(None, paths):
        name = os.path.basename(path)[:-4]
        out = os.path.join(AAR_DIR, name)
        if not os.path.isdir(out):
            with zipfile.ZipFile(path) as z:
                z.extractall(out)
            rewrite_res(os.path.join(out, 'res'))
        libs = os.path.join(out, 'libs')
        jars = [os.path.join(out, 'classes.jar')] + ([os.path.join(libs, j) for j in sorted(os.listdir(libs))
                                                      if j.endswith('.jar')] if os.path.isdir(libs) else [])
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for entry in z.namelist():
                        if entry.startswith('META-INF/') and not entry.endswith('.kotlin_module'):
                            continue
                        if not os.path.exists(os.path.join(CLASSES, entry)):
                            z.extract(entry, CLASSES)
        pkg = re.search(r'package="([^"]+)"', open(os.path.join(out, 'AndroidManifest.xml')).read())
        aars.append((out, pkg.group(1) if pkg else None))
    return aars


KNOWN = set()
NEW_ATTR = re.compile(r'\s(android:)(\w+)="[^"]*"')


def rewrite_res(res):
    """Makes an AAR's res/ readable by aapt 1 (API 29)."""
    if not os.path.isdir(res):
        return
    macros = {}
    for d in os.listdir(res):
        m = re.search(r'-v(\d+)', d)
        if m and int(m.group(1)) > MAX_API:
            shutil.rmtree(os.path.join(res, d))
    for d in os.listdir(res):
        for f in os.listdir(os.path.join(res, d)):
            p = os.path.join(res, d, f)
            if f.endswith('.xml'):
                for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>',
                                              open(p, encoding='utf-8').read()):
                    macros[name] = value
    for d in os.listdir(res):
        for f in os.listdir(os.path.join(res, d)):
            p = os.path.join(res, d, f)
            if not f.endswith('.xml'):
                continue
            text = orig = open(p, encoding='utf-8').read()
            text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
            text = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
            if d.startswith('values'):
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen">\2</item>', text)
                text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar"/>')
                text = re.sub(r'<attr format="[^"]*" name="android:(\w+)"\s*/>', r'<attr name="android:\1"/>', text)
                text = re.sub(r'<attr name="android:(\w+)" format="[^"]*"\s*/>', r'<attr name="android:\1"/>', text)
                text = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>',
                              lambda m: m.group(0) if m.group(1) in KNOWN else '', text)
            else:
                text = re.sub(r'"@id/', '"@+id/', text)
            text = NEW_ATTR.sub(lambda m: m.group(0) if m.group(2) in KNOWN else '', text)
            if text != orig:
                open(p, 'w', encoding='utf-8').write(text)


def framework_attrs():
    """Names of the android: attributes that API 29's framework-res holds."""
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/(\w+):', out))


def run_aapt(aars):
    os.makedirs(COMPAT + '/values', exist_ok=True)
    open(COMPAT + '/values/compat.xml', 'w').write(
        '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
        '  <attr name="android_lStar" format="float"/>\n</resources>\n')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST,
           '-S', os.path.join(BASE, 'src', 'main', 'res'), '-S', COMPAT]
    for out, _ in aars:
        if os.path.isdir(os.path.join(out, 'res')) and os.listdir(os.path.join(out, 'res')):
            cmd += ['-S', os.path.join(out, 'res')]
    assets = os.path.join(BASE, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    if os.path.exists(GEN):
        shutil.rmtree(GEN)
    os.makedirs(GEN)
    cmd += ['-I', FRAMEWORK, '-J', GEN, '-F', os.path.join(TARGET, 'app-res.ap_')]
    subprocess.run(cmd, check=True)


def write_r_stubs(aars):
    app_r = os.path.join(GEN, *APP.split('.'), 'R.java')
    text = open(app_r).read()
    text = re.sub(r'/\*\*.*?\*/', '', text, flags=re.S)
    text = text.replace('public static final class', 'public static class')
    open(app_r, 'w').write(text)
    kinds = re.findall(r'public static class (\w+)', text)
    for pkg in sorted(set(PROJECT_R + [p for _, p in aars if p]) - {APP}):
        d = os.path.join(GEN, *pkg.split('.'))
        os.makedirs(d, exist_ok=True)
        body = ''.join('    public static final class %s extends %s.R.%s {}\n' % (k, APP, k) for k in kinds)
        open(os.path.join(d, 'R.java'), 'w').write('package %s;\n\npublic final class R {\n%s}\n' % (pkg, body))


def write_test_config():
    d = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, 'test_config.properties'), 'w').write(
        'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' % (
            MANIFEST, os.path.join(TARGET, 'app-res.ap_'), APP))


if __name__ == '__main__':
    # android: attributes newer than API 29 are dropped from the AARs' resources
    KNOWN = framework_attrs()
    aars = unpack_aars()
    run_aapt(aars)
    write_r_stubs(aars)
    write_test_config()
