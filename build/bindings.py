#!/usr/bin/env python3
"""Writes the view-binding classes that the Android build would generate from the layouts.

One class per layout (activity_login.xml -> databinding.ActivityLoginBinding): a field for each
view with an id (some_id -> someId) typed by its tag, an <include> as the included layout's
binding, and getRoot(), inflate(...) and bind(View).
Usage: bindings.py LAYOUT_DIR OUT_DIR PACKAGE
"""
import os
import sys
import xml.etree.ElementTree as ET

ANDROID = "{http://schemas.android.com/apk/res/android}"
PACKAGES = {"View": "android.view", "ViewStub": "android.view", "SurfaceView": "android.view",
            "TextureView": "android.view", "WebView": "android.webkit"}


def class_name(layout):
    return "".join(part[:1].upper() + part[1:] for part in layout.split("_")) + "Binding"


def field_name(view_id):
    parts = view_id.split("_")
    return parts[0] + "".join(part[:1].upper() + part[1:] for part in parts[1:])


def view_type(tag):
    return tag if "." in tag else PACKAGES.get(tag, "android.widget") + "." + tag


def views(element, root=False):
    if root and element.get(ANDROID + "id", "").startswith("@+id/"):
        yield element, element.get(ANDROID + "id").split("/", 1)[1]
    for child in element:
        view_id = child.get(ANDROID + "id", "")
        if view_id.startswith("@+id/") or view_id.startswith("@id/"):
            yield child, view_id.split("/", 1)[1]
        if child.tag != "include":
            yield from views(child)


def write(layout, root, out, package):
    name = class_name(layout)
    root_type = view_type(root.get("class", "View") if root.tag == "view" else root.tag)
    fields, binds = [], []
    for view, view_id in views(root, True):
        if view.tag == "include":
            kind = class_name(view.get("layout").split("/", 1)[1])
            value = f"{kind}.bind(root.findViewById({package}.R.id.{view_id}))"
        else:
            kind = view_type(view.get("class", "View") if view.tag == "view" else view.tag)
            value = f"({kind}) root.findViewById({package}.R.id.{view_id})"
        fields.append(f"    public final {kind} {field_name(view_id)};\n")
        binds.append(f"        {field_name(view_id)} = {value};\n")
    source = (
        f"package {package}.databinding;\n\n"
        "import android.view.LayoutInflater;\n"
        "import android.view.View;\n"
        "import android.view.ViewGroup;\n\n"
        f"public final class {name} implements androidx.viewbinding.ViewBinding {{\n"
        f"    private final {root_type} rootView;\n"
        + "".join(fields) +
        f"\n    private {name}(View root) {{\n"
        f"        rootView = ({root_type}) root;\n"
        + "".join(binds) +
        "    }\n\n"
        "    @Override\n"
        f"    public {root_type} getRoot() {{\n        return rootView;\n    }}\n\n"
        f"    public static {name} inflate(LayoutInflater inflater) {{\n"
        "        return inflate(inflater, null, false);\n    }\n\n"
        f"    public static {name} inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {{\n"
        f"        View root = inflater.inflate({package}.R.layout.{layout}, parent, false);\n"
        "        if (attachToParent) {\n            parent.addView(root);\n        }\n"
        "        return bind(root);\n    }\n\n"
        f"    public static {name} bind(View root) {{\n        return new {name}(root);\n    }}\n"
        "}\n")
    with open(os.path.join(out, name + ".java"), "w", encoding="utf-8") as f:
        f.write(source)


def main(layout_dir, out_dir, package):
    out = os.path.join(out_dir, *package.split("."), "databinding")
    os.makedirs(out, exist_ok=True)
    for file in sorted(os.listdir(layout_dir)):
        if file.endswith(".xml"):
            write(file[:-4], ET.parse(os.path.join(layout_dir, file)).getroot(), out, package)


if __name__ == "__main__":
    main(*sys.argv[1:4])
