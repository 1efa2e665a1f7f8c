// Runs inside Maven (gmavenplus-plugin, phase generate-sources). Bindings: project, log.
// 1. unpack every resolved AAR (main + test scope): classes.jar + libs/*.jar -> target/classes
//    (test-scope AARs -> target/test-classes), res/ + AndroidManifest.xml -> target/aar/<g>_<a>
// 0. the compile source root is target/src: links to src/main/java and stubs/ less build/excluded-sources.txt
// 2. make library res linkable by Debian's API-29 aapt (drop -v30+ folders, neutralise unknown android: attrs)
// 3. aapt package: app res + all AAR res (overlay), R.java for app + every library package
// 4. write com/android/tools/test_config.properties for Robolectric
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

def t0 = System.currentTimeMillis()
File base = project.basedir
File target = new File(project.build.directory)
File aarRoot = new File(target, 'aar')
File classesDir = new File(project.build.outputDirectory)
File testClassesDir = new File(project.build.testOutputDirectory)
File rDir = new File(target, 'generated-sources/r')
File apk = new File(target, 'resources.ap_')
String framework = project.properties['aapt.framework']
String appPackage = project.properties['android.package']
File manifest = new File(base, 'src/main/AndroidManifest.xml')
File appRes = new File(base, 'src/main/res')
File appAssets = new File(base, 'src/main/assets')
File stamp = new File(target, 'aar/.stamp')

// classes of a former build would hide a missing or left-out source: start from empty class folders
[classesDir, testClassesDir].each { it.deleteDir() }
[aarRoot, classesDir, testClassesDir, rDir].each { it.mkdirs() }

// ---- 0. source root: every file of src/main/java and stubs/ but those left out ----------------
File srcFarm = new File(target, 'src')
// -Dexcluded.sources=FILE reads another list (e.g. a helper's own copy)
String exclFile = System.getProperty('excluded.sources') ?: new File(base, 'build/excluded-sources.txt').path
Set excluded = new File(exclFile).readLines()*.trim().findAll { it && !it.startsWith('#') } as Set
srcFarm.deleteDir()
int linked = 0
[new File(base, 'src/main/java'), new File(base, 'stubs')].findAll { it.exists() }.each { root ->
    root.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        String rel = base.toPath().relativize(f.toPath()).toString()
        if (excluded.contains(rel) || !(f.name.endsWith('.kt') || f.name.endsWith('.java'))) return
        File l = new File(srcFarm, root.toPath().relativize(f.toPath()).toString())
        l.parentFile.mkdirs()
        java.nio.file.Files.createSymbolicLink(l.toPath(), f.toPath())
        linked++
    }
}
project.compileSourceRoots.clear()
project.addCompileSourceRoot(srcFarm.path)
log.info("android-prep: ${linked} source files, ${excluded.size()} left out (build/excluded-sources.txt)")

// ---- unzip helpers -------------------------------------------------------------------------
def extractJar = { InputStream ins, File outDir ->
    def zin = new ZipInputStream(ins)
    def e
    while ((e = zin.nextEntry) != null) {
        if (e.directory) continue
        String n = e.name
        if (n.startsWith('META-INF/') && (n.endsWith('.SF') || n.endsWith('.RSA') || n.endsWith('.DSA') || n == 'META-INF/MANIFEST.MF')) continue
        File f = new File(outDir, n)
        f.parentFile.mkdirs()
        if (n.startsWith('META-INF/services/') && f.exists()) {
            f.append('\n'); f.append(zin)           // merge ServiceLoader files
        } else {
            f.withOutputStream { it << zin }
        }
    }
}

// ---- 1. unpack AARs ------------------------------------------------------------------------
def aars = project.artifacts.findAll { it.type == 'aar' }
log.info("android-prep: ${aars.size()} AARs")
def libs = []   // [pkg, resDir, R.txt] in dependency-list order
aars.each { a ->
    File dir = new File(aarRoot, "${a.groupId}_${a.artifactId}")
    boolean test = a.scope == 'test'
    File outClasses = test ? testClassesDir : classesDir
    File done = new File(dir, '.done-' + a.version)
    boolean unpackRes = !done.exists()
    if (unpackRes) { dir.deleteDir(); dir.mkdirs() }
    new ZipFile(a.file).withCloseable { zf ->
        zf.entries().each { e ->
            if (e.directory) return
            if (e.name == 'classes.jar' || (e.name.startsWith('libs/') && e.name.endsWith('.jar'))) {
                zf.getInputStream(e).withStream { extractJar(it, outClasses) }
            } else if (unpackRes && (e.name.startsWith('res/') || e.name == 'AndroidManifest.xml' || e.name == 'R.txt' || e.name.startsWith('assets/'))) {
                File f = new File(dir, e.name); f.parentFile.mkdirs()
                zf.getInputStream(e).withStream { ins -> f.withOutputStream { it << ins } }
            }
        }
    }
    done.text = ''
    if (test) return
    def m = new File(dir, 'AndroidManifest.xml')
    def pm = m.exists() ? (m.getText('UTF-8') =~ /package\s*=\s*"([^"]+)"/) : null
    String pkg = (pm != null && pm.find()) ? pm.group(1) : ''   // NB: Groovy truthiness of a Matcher calls find()
    File res = new File(dir, 'res')
    boolean hasRes = res.exists() && res.listFiles().any { it.directory && it.list().length > 0 }
    File rTxt = new File(dir, 'R.txt')
    if (pkg && (hasRes || rTxt.length() > 0)) libs << [pkg, hasRes ? res : null, rTxt]
}

// ---- 2. patch library resources for API-29 aapt ---------------------------------------------
def fwAttrsFile = new File(target, 'aar/framework-attrs.txt')
if (!fwAttrsFile.exists()) {
    def out = ['aapt', 'dump', 'resources', framework].execute().text
    def names = new TreeSet()
    (out =~ /android:attr\/(\w+):/).each { names << it[1] }
    fwAttrsFile.text = names.join('\n')
}
Set fwAttrs = fwAttrsFile.readLines() as Set
int patched = 0, dropped = 0
// aapt2-only <macro name="x">value</macro> (material 1.6+): collect, then inline @macro/x (aapt v1 has no macros)
Map macros = [:]
libs.each { pkg, File res, rTxt ->
    if (res == null) return
    res.listFiles().findAll { it.name.startsWith('values') }.each { d ->
        d.listFiles().findAll { it.name.endsWith('.xml') }.each { f ->
            (f.getText('UTF-8') =~ /(?s)<macro\s+name="(\w+)"\s*>(.*?)<\/macro>/).each { macros[it[1]] = it[2].trim() }
        }
    }
}
3.times { macros.each { k, v -> macros[k] = v.replaceAll(/@macro\/(\w+)/) { all, n -> macros[n] ?: all } } }
libs.each { pkg, File res, rTxt ->
    if (res == null) return
    File mark = new File(res.parentFile, '.patched')
    if (mark.exists()) return
    res.listFiles().each { d ->
        def v = (d.name =~ /-v(\d+)(-|$)/)
        if (v.find() && (v.group(1) as int) >= 30) { d.deleteDir(); dropped++; return }   // values-v31, drawable-v33, ...
        d.listFiles().findAll { it.name.endsWith('.xml') }.each { f ->
            String s = f.getText('UTF-8'); String o = s
            if (s.contains('@macro/')) s = s.replaceAll(/@macro\/(\w+)/) { all, n -> macros[n] ?: all }
            if (d.name.startsWith('values')) {
                s = s.replaceAll(/(?s)<macro\s+name="\w+"\s*>.*?<\/macro>/, '')
                s = s.replaceAll(/<id\s+name="(\w+)"\s*\/>/, '<item type="id" name="$1"/>')   // aapt2 short form
                // aapt v1: 'Fraction types not allowed' in <dimen> (e.g. material m3_fab_corner_size 30%)
                s = s.replaceAll(/<dimen\s+name="(\w+)"\s*>\s*([-\d.]+%p?)\s*<\/dimen>/, '<item name="$1" type="dimen" format="fraction">$2</item>')
            }
            if (d.name.startsWith('values')) {
                // <attr name="android:lStar"/> in a declare-styleable -> local attr android_lStar:
                // the R field (Styleable_android_lStar) still exists, so library bytecode links
                // also drops format="" on framework attrs (aapt v1: 'Attribute "android:translationX" has already been defined')
                s = s.replaceAll(/<attr\s[^>]*?name="android:(\w+)"[^>]*?\/>/) { all, n -> fwAttrs.contains(n) ? "<attr name=\"android:${n}\"/>" : "<attr name=\"android_${n}\" format=\"reference|color|dimension|float|integer|boolean|string|fraction\"/>" }
                s = s.replaceAll(/(?s)<item\s+name="android:(\w+)"[^>]*?(\/>|>.*?<\/item>)/) { all, n, rest -> fwAttrs.contains(n) ? all : '' }
            } else {
                s = s.replaceAll(/\sandroid:(\w+)="[^"]*"/) { all, n -> fwAttrs.contains(n) ? all : '' }
                s = s.replace('"@id/', '"@+id/')   // aapt2 allows forward id references, aapt v1 does not
            }
            if (s != o) { f.setText(s, 'UTF-8'); patched++ }
        }
    }
    mark.text = ''
}
log.info("android-prep: ${libs.size()} libraries with resources, patched ${patched} res files, dropped ${dropped} -v30+ dirs")

// ---- 3. aapt ------------------------------------------------------------------------------
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest.path, '-I', framework, '-J', rDir.path, '-F', apk.path,
           '--custom-package', appPackage]
if (appRes.exists()) cmd += ['-S', appRes.path]
libs.each { pkg, res, rTxt -> if (res != null) cmd += ['-S', res.path] }
if (appAssets.exists()) cmd += ['-A', appAssets.path]
// packages whose R class the first commit holds itself (ids pinned in res/values/public.xml)
Set ownR = [] as Set
new File(base, 'src/main/java').eachFileRecurse(groovy.io.FileType.FILES) { f ->
    if (f.name == 'R.java') ownR << base.toPath().resolve('src/main/java').relativize(f.parentFile.toPath()).toString().replace('/', '.')
}
rDir.deleteDir(); rDir.mkdirs()
def p = cmd.execute()
def sout = new StringBuffer(), serr = new StringBuffer()
p.consumeProcessOutput(sout, serr)
int rc = p.waitFor()
if (rc != 0) {
    throw new RuntimeException("aapt failed (${rc}):\n" + serr.toString().readLines().take(60).join('\n'))
}

// ---- 3b. library R classes: each library's own R.txt symbols, with the ids of the linked table -----
// (as the Android Gradle plugin does; one R with every resource per library would be ~200 MB of source)
File appR = new File(rDir, appPackage.replace('.', '/') + '/R.java')
Map ids = [:]   // "type/name" -> value text (int literal or array initialiser)
def body = appR.getText('UTF-8').replaceAll(/(?s)\/\*.*?\*\//, '')
(body =~ /(?s)public static final class (\w+) \{(.*?)\n    \}/).each { all, type, members ->
    (members =~ /(?s)public static final int(?:\[\])? (\w+)\s*=\s*([^;]+);/).each { m, name, value -> ids["${type}/${name}"] = value.trim() }
}
Map pkgSymbols = [:].withDefault { new LinkedHashMap() }   // pkg -> "type/name" -> [isArray, fallback]
libs.each { pkg, res, File rTxt ->
    if (pkg == appPackage || ownR.contains(pkg) || !rTxt.exists()) return
    rTxt.eachLine { line ->
        def m = (line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/)
        if (m.find()) pkgSymbols[pkg]["${m.group(2)}/${m.group(3)}"] = [m.group(1) == 'int[]', m.group(4).trim()]
    }
}
pkgSymbols.each { String pkg, Map syms ->
    def byType = syms.groupBy { k, v -> k.split('/')[0] }
    def sb = new StringBuilder("package ${pkg};\n\npublic final class R {\n    private R() {}\n")
    byType.each { type, entries ->
        sb << "    public static final class ${type} {\n        private ${type}() {}\n"
        entries.each { k, v ->
            String name = k.split('/')[1]
            String value = ids[k] ?: v[1]
            sb << (v[0] ? "        public static final int[] ${name} = ${value};\n" : "        public static final int ${name} = ${value};\n")
        }
        sb << "    }\n"
    }
    sb << "}\n"
    File f = new File(rDir, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.setText(sb.toString(), 'UTF-8')
}
def extra = pkgSymbols.keySet()

// ---- 4. Robolectric config + source root ----------------------------------------------------
File tc = new File(testClassesDir, 'com/android/tools/test_config.properties')
tc.parentFile.mkdirs()
def props = new Properties()
props['android_resource_apk'] = apk.absolutePath
props['android_merged_manifest'] = manifest.absolutePath
props['android_merged_assets'] = (appAssets.exists() ? appAssets : new File(target, 'aar/no-assets')).absolutePath
props['android_custom_package'] = appPackage
tc.withWriter { props.store(it, 'generated by build/android-prep.groovy') }
project.addCompileSourceRoot(rDir.path)

// ---- 5. self-signed certificate of the backend stand-in (stubs/backend) for the host names in stubs/backend/hosts,
//         and a trust store holding it (surefire's argLine points the JVM at both) --------------------------
File tls = new File(target, 'backend')
if (!new File(tls, 'truststore.p12').exists()) {
    tls.mkdirs()
    def names = new File(base, 'stubs/backend/hosts').readLines().findAll { it && !it.startsWith('#') }
            .collectMany { it.split(/\s+/).drop(1) as List }
    def run = { List c -> def pr = c.execute(); pr.waitForProcessOutput(new StringBuffer(), new StringBuffer()); if (pr.exitValue() != 0) throw new RuntimeException("keytool failed: ${c}") }
    run(['keytool', '-genkeypair', '-alias', 'backend', '-keyalg', 'RSA', '-keysize', '2048', '-validity', '3650',
         '-dname', 'CN=backend stand-in', '-ext', 'SAN=' + (names.collect { "dns:${it}" } + ['ip:127.0.0.1']).join(','),
         '-storetype', 'PKCS12', '-keystore', new File(tls, 'server.p12').path, '-storepass', 'changeit'])
    run(['keytool', '-exportcert', '-alias', 'backend', '-keystore', new File(tls, 'server.p12').path, '-storepass', 'changeit',
         '-file', new File(tls, 'server.crt').path])
    run(['keytool', '-importcert', '-noprompt', '-alias', 'backend', '-file', new File(tls, 'server.crt').path,
         '-storetype', 'PKCS12', '-keystore', new File(tls, 'truststore.p12').path, '-storepass', 'changeit'])
}
// each surefire fork N (forkCount in pom.xml) runs its stand-in on 127.0.1.N, with a hosts file mapping the names there
(1..4).each { n -> new File(tls, "hosts${n}").text = new File(base, 'stubs/backend/hosts').text.replace('127.0.0.1', "127.0.1.${n}") }
log.info("android-prep: ${extra.size() + 1} R classes, ${apk.length() >> 10} KiB resources.ap_, ${System.currentTimeMillis() - t0} ms")
