#!/usr/bin/env python3
"""The Android part of the Maven build (run by exec-maven-plugin at process-sources).

Maven puts no AAR on a class path: each AAR that maven-dependency-plugin copied to target/aar/
is unpacked here, its classes.jar (and libs/*.jar) into target/classes (test AARs into
target/test-classes). Debian's aapt then compiles the app's resources with those of the AARs
into R classes (javac'd into target/classes) and target/resources.ap_, which Robolectric reads
through com/android/tools/test_config.properties.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'nl.talrovio.nowindcompanion'


def unpack(aar, into, classes):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(into, name)
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
    for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if not entry.startswith('META-INF/') or entry.startswith('META-INF/services/') \
                            or entry.endswith('.kotlin_module'):
                        z.extract(entry, classes)
    return out


def framework_attrs():
    dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/(\w+)', dump))


def fix_values(res, known):
    """aapt1 reads neither aapt2's <id name=".."/> nor attributes newer than framework-res."""
    for path in glob.glob(os.path.join(res, 'values*', '*.xml')):
        text = open(path, encoding='utf-8').read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'<attr name="android:(\w+)"\s*/>',
                     lambda m: m.group(0) if m.group(1) in known else '', new)
        new = re.sub(r'<item name="android:(\w+)">[^<]*</item>',
                     lambda m: m.group(0) if m.group(1) in known else '', new)
        if new != text:
            open(path, 'w', encoding='utf-8').write(new)


def main():
    classes = os.path.join(TARGET, 'classes')
    test_classes = os.path.join(TARGET, 'test-classes')
    work = os.path.join(TARGET, 'aar-unpacked')
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    main_aars = sorted(glob.glob(os.path.join(TARGET, 'aar', 'main', '*.aar')))
    main_names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(os.path.join(TARGET, 'aar', 'test', '*.aar')))
                 if os.path.basename(a) not in main_names]
    libs = [unpack(a, work, classes) for a in main_aars]
    libs += [unpack(a, work, test_classes) for a in test_aars]

    known = framework_attrs()
    res_dirs, packages = [], []
    for lib in libs:
        res = os.path.join(lib, 'res')
        if os.path.isdir(res) and os.listdir(res):
            fix_values(res, known)
            res_dirs.append(res)
        rtxt = os.path.join(lib, 'R.txt')
        manifest = os.path.join(lib, 'AndroidManifest.xml')
        if os.path.isfile(rtxt) and os.path.getsize(rtxt) > 0 and os.path.isfile(manifest):
            pkg = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read())
            if pkg and pkg.group(1) not in packages:
                packages.append(pkg.group(1))

    gen = os.path.join(TARGET, 'generated-r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml'), '-I', FRAMEWORK,
               '-S', os.path.join(ROOT, 'src/main/res')]
    for res in res_dirs:
        command += ['-S', res]
    command += ['-A', os.path.join(ROOT, 'src/main/assets'), '-J', gen,
                '--extra-packages', ':'.join(packages), '-F', os.path.join(TARGET, 'resources.ap_')]
    subprocess.run(command, check=True)
    sources = glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True)
    subprocess.run(['javac', '-nowarn', '-source', '17', '-target', '17', '-d', classes] + sources,
                   check=True)

    config = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.join(ROOT, 'src/main/AndroidManifest.xml'))
        f.write('android_resource_apk=%s\n' % os.path.join(TARGET, 'resources.ap_'))
        f.write('android_custom_package=%s\n' % PACKAGE)


if __name__ == '__main__':
    sys.exit(main())
