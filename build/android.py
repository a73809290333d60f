#!/usr/bin/env python3
"""The Android step of the Maven build (there is no Gradle here).

Reads target/classpath.txt (written by maven-dependency-plugin), unzips every AAR, rewrites the
support-library classes of Tangram, its helpers and SmartRefreshLayout to AndroidX with jarjar, puts the AAR classes
into target/classes, compiles src/main/res with every AAR's res through Debian's aapt into
target/resources.apk and R.java (for com.ixdalio.qx, the app's module packages and each AAR's
package), and writes Robolectric's test_config.properties.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, 'target')
GEN = os.path.join(TARGET, 'generated-sources', 'r')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'com.ixdalio.qx'
MODULE_PACKAGES = ['com.ixdalio.planmodulekotlin', 'com.ixdalio.rx.tangrammodule', 'com.ixdalio.rx.payment',
                   'com.ixdalio.app.zyjnts.lu.linyi']
SUPPORT_LIBRARY = ('tangram', 'vlayout', 'ultraviewpager', 'virtualview', 'refresh-')
JARJAR_RULES = """rule android.support.annotation.** androidx.annotation.@1
rule android.support.v4.util.ArrayMap androidx.collection.ArrayMap
rule android.support.v4.util.LruCache androidx.collection.LruCache
rule android.support.v4.util.SimpleArrayMap androidx.collection.SimpleArrayMap
rule android.support.v4.util.SparseArrayCompat androidx.collection.SparseArrayCompat
rule android.support.v4.util.Pools* androidx.core.util.Pools@1
rule android.support.v4.view.GestureDetectorCompat androidx.core.view.GestureDetectorCompat
rule android.support.v4.view.ViewCompat androidx.core.view.ViewCompat
rule android.support.v4.view.PagerAdapter androidx.viewpager.widget.PagerAdapter
rule android.support.v4.view.ViewPager* androidx.viewpager.widget.ViewPager@1
rule android.support.v7.widget.** androidx.recyclerview.widget.@1
rule android.support.v4.content.ContextCompat androidx.core.content.ContextCompat
rule android.support.v4.app.Fragment* androidx.fragment.app.Fragment@1
rule android.support.v4.view.NestedScrolling* androidx.core.view.NestedScrolling@1
rule android.support.v4.view.ScrollingView androidx.core.view.ScrollingView
rule android.support.v4.widget.NestedScrollView androidx.core.widget.NestedScrollView
rule android.support.design.widget.AppBarLayout* com.google.android.material.appbar.AppBarLayout@1
rule android.support.design.widget.CoordinatorLayout androidx.coordinatorlayout.widget.CoordinatorLayout
"""


def run(*cmd):
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.exit('%s failed:\n%s%s' % (cmd[0], result.stdout, result.stderr))
    return result.stdout


def manifest_package(path):
    text = re.sub(r'<!--.*?-->', '', open(path, encoding='utf-8').read(), flags=re.S)
    return re.search(r'package\s*=\s*"([^"]+)"', text).group(1)


def jarjar(jar):
    rules = os.path.join(TARGET, 'tools', 'rules.txt')
    with open(rules, 'w') as f:
        f.write(JARJAR_RULES)
    tools = os.pathsep.join(glob.glob(os.path.join(TARGET, 'tools', '*.jar')))
    out = jar + '.androidx'
    run('java', '-cp', tools, 'org.pantsbuild.jarjar.Main', 'process', rules, jar, out)
    os.replace(out, jar)


def fix_values(text, macros):
    """aapt v1 predates these forms of newer AARs."""
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)

    def android_attr(m):
        return re.sub(r'\sformat="[^"]*"', '', m.group(0)) if 'name="android:' in m.group(0) else m.group(0)

    def styleable(m):
        return re.sub(r'<attr\s[^>]*>', android_attr, m.group(0))
    return re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S)


def copy_res(src, dst, support_library):
    macros = {}
    for path in glob.glob(os.path.join(src, 'values*', '*.xml')):
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding='utf-8').read()))
    for root, _, files in os.walk(src):
        for name in files:
            path = os.path.join(root, name)
            out = os.path.join(dst, os.path.relpath(path, src))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not name.endswith('.xml'):
                shutil.copyfile(path, out)
                continue
            text = open(path, encoding='utf-8').read()
            folder = os.path.basename(root)
            if folder.startswith('values'):
                text = fix_values(text, macros)
            else:
                text = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
                text = text.replace('"@id/', '"@+id/')
            if support_library:
                text = text.replace('android.support.v7.widget.', 'androidx.recyclerview.widget.')
            with open(out, 'w', encoding='utf-8') as f:
                f.write(text)


def framework_names():
    names = set()
    for line in run('aapt', 'dump', 'resources', FRAMEWORK).splitlines():
        m = re.match(r'\s*spec resource 0x\w+ android:(\w+)/(\w+):', line)
        if m:
            names.add((m.group(1), m.group(2)))
    return names


def newer_framework_apk(res_dirs, android_all):
    """Attrs and colours newer than Debian's framework-res (API 29), with their real ids."""
    used = set()
    for res in res_dirs:
        for path in glob.glob(os.path.join(res, '*', '*.xml')):
            text = open(path, encoding='utf-8').read()
            used.update(('attr', n) for n in re.findall(r'android:(\w+)\s*=', text))
            used.update(('attr', n) for n in re.findall(r'name="android:(\w+)"', text))
            used.update(('color', n) for n in re.findall(r'@android:color/(\w+)', text))
    missing = used - framework_names()
    ids = {}
    for kind in ('attr', 'color'):
        out = run('javap', '-constants', '-cp', android_all, 'android.R$' + kind)
        for name, value in re.findall(r'public static final int (\w+) = (-?\d+);', out):
            ids[(kind, name)] = int(value)
    missing = sorted(k for k in missing if k in ids)
    folder = os.path.join(TARGET, 'framework-newer')
    shutil.rmtree(folder, ignore_errors=True)
    os.makedirs(os.path.join(folder, 'res', 'values'))
    with open(os.path.join(folder, 'AndroidManifest.xml'), 'w') as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    with open(os.path.join(folder, 'res', 'values', 'values.xml'), 'w') as f:
        f.write('<resources>\n')
        for kind, name in missing:
            f.write('<attr name="%s"/>\n' % name if kind == 'attr' else '<color name="%s">#000000</color>\n' % name)
        f.write('</resources>\n')
    with open(os.path.join(folder, 'res', 'values', 'public.xml'), 'w') as f:
        f.write('<resources>\n')
        for kind, name in missing:
            f.write('<public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, ids[(kind, name)]))
        f.write('</resources>\n')
    apk = os.path.join(folder, 'framework-newer.apk')
    run('aapt', 'package', '-x', '-f', '-M', os.path.join(folder, 'AndroidManifest.xml'),
        '-S', os.path.join(folder, 'res'), '-I', FRAMEWORK, '-F', apk)
    return apk


def main():
    entries = open(os.path.join(TARGET, 'classpath.txt')).read().strip().split(os.pathsep)
    android_all = next(e for e in entries if 'android-all' in os.path.basename(e))
    classes = os.path.join(TARGET, 'classes')
    os.makedirs(classes, exist_ok=True)
    packages, res_dirs, owner = [], [], {}
    for aar in (e for e in entries if e.endswith('.aar')):
        name = os.path.basename(aar)[:-4]
        folder = os.path.join(TARGET, 'aars', name)
        support_library = name.startswith(SUPPORT_LIBRARY)
        if not os.path.isdir(folder):
            zipfile.ZipFile(aar).extractall(folder + '.tmp')
            if support_library and os.path.exists(os.path.join(folder + '.tmp', 'classes.jar')):
                jarjar(os.path.join(folder + '.tmp', 'classes.jar'))
            if os.path.isdir(os.path.join(folder + '.tmp', 'res')):
                copy_res(os.path.join(folder + '.tmp', 'res'), os.path.join(folder + '.tmp', 'res-aapt'), support_library)
            os.replace(folder + '.tmp', folder)
        for jar in [os.path.join(folder, 'classes.jar')] + glob.glob(os.path.join(folder, 'libs', '*.jar')):
            if not os.path.exists(jar):
                continue
            with zipfile.ZipFile(jar) as z:
                for item in z.namelist():
                    if item.endswith('.class') and not item.startswith('META-INF'):
                        if item in owner and owner[item] != name:
                            print('WARNING: %s is in %s and %s' % (item, owner[item], name))
                        owner[item] = name
                z.extractall(classes, [i for i in z.namelist() if not i.startswith('META-INF/')])
        packages.append(manifest_package(os.path.join(folder, 'AndroidManifest.xml')))
        res = os.path.join(folder, 'res-aapt')
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)

    apk = os.path.join(TARGET, 'resources.apk')
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch',
           '-M', os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml'), '-S', os.path.join(BASE, 'src', 'main', 'res')]
    for res in res_dirs:
        cmd += ['-S', res]
    cmd += ['-I', newer_framework_apk(res_dirs, android_all), '-I', FRAMEWORK, '-J', GEN, '-F', apk]
    assets = os.path.join(BASE, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    run(*cmd)

    r_path = os.path.join(GEN, *PACKAGE.split('.'), 'R.java')
    r_java = re.sub(r'\s*/\*.*?\*/', '', open(r_path, encoding='utf-8').read(), flags=re.S)
    with open(r_path, 'w', encoding='utf-8') as f:
        f.write(r_java)
    for package in set(MODULE_PACKAGES + packages) - {PACKAGE}:
        folder = os.path.join(GEN, *package.split('.'))
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, 'R.java'), 'w', encoding='utf-8') as f:
            f.write(r_java.replace('package %s;' % PACKAGE, 'package %s;' % package, 1))

    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml'), apk, PACKAGE))


if __name__ == '__main__':
    main()
