"""Generates com.cysavik.app.databinding.*Binding for layouts without a committed binding class."""
import glob, os, shutil, xml.etree.ElementTree as ET

A = '{http://schemas.android.com/apk/res/android}'
TOOLS = '{http://schemas.android.com/tools}'
PKG = 'com.cysavik.app.databinding'
COMMITTED = 'src/main/java/' + PKG.replace('.', '/')
OUT = 'target/generated-sources/binding/' + PKG.replace('.', '/')
VIEW_PKG = {'View': 'android.view', 'ViewStub': 'android.view', 'SurfaceView': 'android.view',
            'TextureView': 'android.view', 'WebView': 'android.webkit'}
SKIP_TAGS = {'fragment', 'requestFocus', 'tag', 'merge'}


def pascal(name):
    return ''.join(p[:1].upper() + p[1:] for p in name.split('_') if p)


def camel(name):
    s = pascal(name.replace('.', '_'))
    return s[:1].lower() + s[1:]


def view_class(el):
    tag = el.get('class') if el.tag == 'view' else el.tag
    if '.' in tag:
        return tag
    return '%s.%s' % (VIEW_PKG.get(tag, 'android.widget'), tag)


def view_id(el):
    v = el.get(A + 'id') or ''
    for prefix in ('@+id/', '@id/'):
        if v.startswith(prefix):
            return v[len(prefix):]
    return None


def generate(layout, cls, root):
    root_type = view_class(root)
    fields = {}
    for el in root.iter():
        rid = view_id(el)
        if rid is None or el.tag in SKIP_TAGS or camel(rid) in fields:
            continue
        if el is root:
            fields[camel(rid)] = (rid, root_type, 'root')
        elif el.tag == 'include':
            inc = pascal(el.get('layout', '').split('/')[-1]) + 'Binding'
            fields[camel(rid)] = (rid, inc, 'include')
        else:
            fields[camel(rid)] = (rid, view_class(el), 'view')
    names = sorted(fields)
    decl = ''.join('  public final %s %s;\n' % (fields[n][1], n) for n in names)
    params = ''.join(', %s %s' % (fields[n][1], n) for n in names)
    assign = ''.join('    this.%s = %s;\n' % (n, n) for n in names)
    body = []
    for n in names:
        rid, typ, kind = fields[n]
        if kind == 'root':
            body.append('      %s %s = (%s) rootView;\n' % (typ, n, typ))
            continue
        var = n + 'View' if kind == 'include' else n
        body.append('      id = R.id.%s;\n      %s %s = ViewBindings.findChildViewById(rootView, id);\n'
                    '      if (%s == null) {\n        break missingId;\n      }\n'
                    % (rid, 'View' if kind == 'include' else typ, var, var))
        if kind == 'include':
            body.append('      %s %s = %s.bind(%s);\n' % (typ, n, typ, var))
    ret = 'return new %s((%s) rootView%s);\n' % (cls, root_type, ''.join(', ' + n for n in names))
    if any(fields[n][2] != 'root' for n in names):
        bind = ('    int id;\n    missingId: {\n%s      %s    }\n'
                '    String missingId = rootView.getResources().getResourceName(id);\n'
                '    throw new NullPointerException("Missing required view with ID: ".concat(missingId));\n'
                % (''.join(body), ret))
    else:
        bind = ''.join(b.replace('      ', '    ', 1) for b in body) + '    ' + ret
    return ('package %s;\n\nimport android.view.LayoutInflater;\nimport android.view.View;\n'
            'import android.view.ViewGroup;\nimport androidx.viewbinding.ViewBinding;\n'
            'import androidx.viewbinding.ViewBindings;\nimport com.cysavik.app.R;\n\n'
            'public final class %s implements ViewBinding {\n  private final %s rootView;\n%s\n'
            '  private %s(%s rootView%s) {\n    this.rootView = rootView;\n%s  }\n\n'
            '  @Override\n  public %s getRoot() {\n    return rootView;\n  }\n\n'
            '  public static %s inflate(LayoutInflater inflater) {\n    return inflate(inflater, null, false);\n  }\n\n'
            '  public static %s inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {\n'
            '    View root = inflater.inflate(R.layout.%s, parent, false);\n'
            '    if (attachToParent) {\n      parent.addView(root);\n    }\n    return bind(root);\n  }\n\n'
            '  public static %s bind(View rootView) {\n%s  }\n}\n'
            % (PKG, cls, root_type, decl, cls, root_type, params, assign, root_type, cls, cls, layout, cls, bind))


def main():
    shutil.rmtree(OUT, ignore_errors=True)
    os.makedirs(OUT)
    for path in sorted(glob.glob('src/main/res/layout/*.xml')):
        layout = os.path.basename(path)[:-4]
        cls = pascal(layout) + 'Binding'
        if any(os.path.exists('%s/%s.%s' % (COMMITTED, cls, ext)) for ext in ('java', 'kt')):
            continue
        root = ET.parse(path).getroot()
        if root.tag == 'merge' or root.get(TOOLS + 'viewBindingIgnore') == 'true':
            continue
        with open('%s/%s.java' % (OUT, cls), 'w', encoding='utf-8') as f:
            f.write(generate(layout, cls, root))


main()
