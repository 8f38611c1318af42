"""Unpacks AARs onto the class path, runs aapt over the app's and the AARs' res, writes library R classes."""
import glob, os, re, shutil, subprocess, zipfile

T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = 'src/main/AndroidManifest.xml'
GEN = T + '/generated-sources/r'
WORK = T + '/aapt'


def unpack(aar, out, res_dir):
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for n in names:
            if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                with z.open(n) as f, zipfile.ZipFile(f) as jar:
                    for m in jar.namelist():
                        if not re.match(r'META-INF/.*\.(SF|RSA|DSA)$|(.*/)?module-info\.class$', m):
                            jar.extract(m, out)
            elif res_dir and (n.startswith('res/') or n in ('R.txt', 'AndroidManifest.xml')):
                z.extract(n, res_dir)


def patch_res(res, write=True):
    ids = set()
    for path in glob.glob(res + '/**/*.xml', recursive=True):
        with open(path, encoding='utf-8') as f:
            text = f.read()
        ids.update(re.findall(r'@\+?id/([\w.]+)', text))
        new = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:)', r'<attr \1', new)
        new = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
        if write and new != text:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(new)
    return ids


def read_symbols(path):
    syms = {}
    if os.path.exists(path):
        for line in open(path, encoding='utf-8'):
            parts = line.split(None, 3)
            if len(parts) == 4:
                syms[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return syms


def write_r(package, names, symbols):
    types = {}
    for key in sorted(names):
        if key in symbols:
            types.setdefault(key[0], []).append((key[1],) + symbols[key])
    lines = ['package %s;' % package, '', 'public final class R {']
    for t in sorted(types):
        lines.append('  public static final class %s {' % t)
        for name, kind, value in types[t]:
            lines.append('    public static %s %s = %s;' % (kind, name, value))
        lines.append('  }')
    lines.append('}')
    path = os.path.join(GEN, *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w', encoding='utf-8') as f:
        f.write('\n'.join(lines) + '\n')


def main():
    shutil.rmtree(WORK, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    for aar in sorted(glob.glob(T + '/aar/test/*.aar')):
        unpack(aar, T + '/test-classes', None)
    libs = []
    for aar in sorted(glob.glob(T + '/aar/main/*.aar')):
        lib = os.path.join(WORK, 'lib', os.path.basename(aar)[:-4])
        unpack(aar, T + '/classes', lib)
        libs.append(lib)
    ids = patch_res('src/main/res', write=False)
    for lib in libs:
        if os.path.isdir(lib + '/res'):
            ids |= patch_res(lib + '/res')
    os.makedirs(WORK + '/ids/values')
    with open(WORK + '/ids/values/ids.xml', 'w') as f:
        f.write('<resources>\n%s</resources>\n' % ''.join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)))
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST, '-I', FRAMEWORK,
           '-S', 'src/main/res']
    for lib in libs:
        if os.path.isdir(lib + '/res'):
            cmd += ['-S', lib + '/res']
    cmd += ['-S', WORK + '/ids', '-J', GEN, '--output-text-symbols', WORK, '-F', T + '/resources.ap_']
    subprocess.run(cmd, check=True)
    symbols = read_symbols(WORK + '/R.txt')
    packages = {}
    for lib in libs:
        with open(lib + '/AndroidManifest.xml', encoding='utf-8') as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        packages.setdefault(package, set()).update(read_symbols(lib + '/R.txt'))
    for package, names in packages.items():
        if names and package not in ('androidx.recyclerview', 'com.cysavik.app'):
            write_r(package, names, symbols)
    base = os.path.abspath('.')
    os.makedirs(T + '/test-classes/com/android/tools', exist_ok=True)
    with open(T + '/test-classes/com/android/tools/test_config.properties', 'w') as f:
        f.write('android_merged_manifest=%s/%s\nandroid_resource_apk=%s/%s/resources.ap_\n'
                'android_custom_package=com.cysavik.app\n' % (base, MANIFEST, base, T))


main()
