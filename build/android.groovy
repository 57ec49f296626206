// Runs in Maven (gmavenplus execute, generate-sources phase, dependency resolution = test).
// 1. android-deps.lock (from tools/DepLock.java) is resolved flat by Maven's own resolver and added to the
//    project's artifacts (a locked group:artifact replaces the version Maven resolved itself). Every aar is
//    unpacked to target/aar/...; the artifact's file is re-pointed at its classes.jar and its handler switched
//    to a class-path one, so kotlin/javac/surefire see it (libs/*.jar inside an AAR become extra artifacts).
// 2. Library res are copied with aapt-10 incompatibilities rewritten; a merged manifest is written
//    (app manifest + components/meta-data/permissions of every AAR manifest).
// 3. App res + all AAR res go through Debian's aapt (v10, framework API 29) -> resources apk + app R.java
//    + R.txt; each AAR package gets an R.java holding exactly its own R.txt symbols with the final ids.
// 4. com/android/tools/test_config.properties for Robolectric's binary-resources mode.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.resolution.ArtifactRequest
import java.util.zip.ZipFile

def t0 = System.currentTimeMillis()
def props = project.properties
def target = new File(project.build.directory)
def aarRoot = new File(target, 'aar')
def genR = new File(target, 'generated-sources/r')
def robo = new File(target, 'robolectric')
def appPackage = props['android.package']
// attributes unknown to aapt 10's API-29 framework-res.apk; stripped from copied library res (see RECIPE.md)
def unsupportedAttrs = (session.userProperties['aapt.strip.attrs'] ?: props['aapt.strip.attrs'] ?: 'lStar').split(',')*.trim().findAll { it && it != 'none' }

def classpathHandler = new DefaultArtifactHandler('jar')
classpathHandler.addedToClasspath = true
classpathHandler.extension = 'jar'
classpathHandler.language = 'java'
def aarHandler = new DefaultArtifactHandler('aar')   // not on the class path until re-pointed at classes.jar

def unzip = { File zip, File dest ->
  def stamp = new File(dest, '.unpacked')
  if (stamp.exists() && stamp.lastModified() >= zip.lastModified()) return
  dest.deleteDir(); dest.mkdirs()
  new ZipFile(zip).withCloseable { zf ->
    zf.entries().each { e ->
      def f = new File(dest, e.name)
      if (!f.canonicalPath.startsWith(dest.canonicalPath)) throw new IllegalStateException("bad zip entry $e.name")
      if (e.directory) { f.mkdirs() } else { f.parentFile.mkdirs(); f.withOutputStream { os -> os << zf.getInputStream(e) } }
    }
  }
  stamp.text = ''
}

// ---- android-deps.lock: "scope group:artifact:version:extension" lines -> resolved artifacts
// (RepositorySystem.resolveArtifacts: local repository first, downloaded when missing, honours -o)
def lock = new File(project.basedir, 'android-deps.lock').readLines().findAll { it.trim() }*.tokenize(' \t:')
def resolver = session.container.lookup(RepositorySystem)
def results = resolver.resolveArtifacts(session.repositorySession, lock.collect { scope, g, a, v, ext ->
  new ArtifactRequest(new org.eclipse.aether.artifact.DefaultArtifact(g, a, ext, v), project.remoteProjectRepositories, null) })
def locked = [lock, results*.artifact].transpose().collect { l, r ->
  def m = new DefaultArtifact(r.groupId, r.artifactId, r.version, l[0], r.extension, null, r.extension == 'aar' ? aarHandler : classpathHandler)
  m.file = r.file; m.resolved = true; m }
def ga = { it.groupId + ':' + it.artifactId }
def lockedKeys = locked.collect(ga) as Set
// a locked group:artifact wins over the version Maven resolved itself (e.g. robolectric -> androidx.test:monitor)
def artifacts = project.artifacts.findAll { !(ga(it) in lockedKeys) } + locked

def libs = []   // [pkg, resDir(or null), hasRTxt]
def extra = []
artifacts.findAll { it.type == 'aar' }.each { a ->
  def dir = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.baseVersion}")
  unzip(a.file, dir)
  def manifest = new File(dir, 'AndroidManifest.xml')
  def pkg = manifest.exists() ? ((manifest.getText('UTF-8') =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : '' }) : ''
  def classes = new File(dir, 'classes.jar')
  if (classes.exists()) {
    a.file = classes
    a.artifactHandler = classpathHandler
  }
  new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { j ->
    def x = new DefaultArtifact(a.groupId, "${a.artifactId}__${j.name - '.jar'}", a.version, a.scope, 'jar', null, classpathHandler)
    x.file = j
    extra << x
  }
  def res = new File(dir, 'res')
  def rtxt = new File(dir, 'R.txt')
  libs << [dir: dir, pkg: pkg, res: (res.isDirectory() && res.list().length > 0) ? res : null, r: rtxt.exists() && rtxt.length() > 0, scope: a.scope]
}
// the resolved set, not project.artifacts.addAll(): project.artifacts is a per-mojo scope-filtered copy of it
project.setResolvedArtifacts(new LinkedHashSet(artifacts + extra))
log.info("android.groovy: ${locked.size()} locked artifacts, ${libs.size()} AARs unpacked, ${extra.size()} libs/*.jar added")

// ---- library resources: copy, stripping attributes aapt 10 does not know ----
def resCopyRoot = new File(target, 'aar-res')
def resDirs = []
libs.findAll { it.res }.eachWithIndex { l, i ->
  def out = new File(resCopyRoot, String.format('%03d-%s', i, l.pkg))
  resDirs << out
  def done = new File(resCopyRoot, out.name + '.done')
  if (done.exists()) return
  out.deleteDir()
  l.res.eachFileRecurse { f ->
    if (f.directory) return
    def rel = l.res.toPath().relativize(f.toPath()).toString()
    def o = new File(out, rel); o.parentFile.mkdirs()
    if (f.name.endsWith('.xml')) {
      def s = f.getText('UTF-8')
      unsupportedAttrs.each { attr ->
        s = s.replaceAll(/\s+android:${attr}="[^"]*"/, '')                       // usage as attribute
        s = s.replaceAll(/<attr\s+name="android:${attr}"\s*\/>\s*/, '')          // declare-styleable entry
        s = s.replaceAll(/<item\s+name="android:${attr}">[^<]*<\/item>\s*/, '')  // style item
      }
      s = s.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')  // aapt2-only shorthand
      o.setText(s, 'UTF-8')
    } else { o.bytes = f.bytes }
  }
  done.text = ''
}

// ---- merged manifest: app manifest + <application> components / permissions of every AAR manifest
// (what AGP's manifest merger does, minus tools:* rules); needed e.g. for ML Kit's MlKitInitProvider,
// CameraX's MetadataHolderService default config, androidx.startup's InitializationProvider.
def ANDROID_NS = 'http://schemas.android.com/apk/res/android', TOOLS_NS = 'http://schemas.android.com/tools'
def dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance(); dbf.namespaceAware = true
def appDoc = dbf.newDocumentBuilder().parse(new File(project.basedir, 'src/main/AndroidManifest.xml'))
def appRoot = appDoc.documentElement
def appApp = appRoot.getElementsByTagName('application').item(0)
def kids = { el -> (0..<el.childNodes.length).collect { el.childNodes.item(it) }.findAll { it instanceof org.w3c.dom.Element } }
def seen = new HashSet()
kids(appRoot).each { seen << it.tagName + ':' + it.getAttributeNS(ANDROID_NS, 'name') }
kids(appApp).each { seen << it.tagName + ':' + it.getAttributeNS(ANDROID_NS, 'name') }
def clean
clean = { org.w3c.dom.Element el, String libPkg ->
  (0..<el.attributes.length).collect { el.attributes.item(it) }.each { a ->
    if (a.namespaceURI == TOOLS_NS || a.nodeName.startsWith('xmlns:tools')) el.removeAttributeNode(a)
    else if (a.value.contains('${applicationId}')) a.value = a.value.replace('${applicationId}', appPackage)
    else if (a.namespaceURI == ANDROID_NS && a.localName == 'name' && a.value.startsWith('.')) a.value = libPkg + a.value
  }
  kids(el).each { clean(it, libPkg) }
}
def byKey = [:]
def libManifests = libs.collect { new File(it.dir, 'AndroidManifest.xml') }.findAll { it.exists() }
libManifests.each { mf ->
  def d = dbf.newDocumentBuilder().parse(mf); def root = d.documentElement; def libPkg = root.getAttribute('package')
  kids(root).findAll { it.tagName == 'uses-permission' }.each { e ->
    if (seen.add('uses-permission:' + e.getAttributeNS(ANDROID_NS, 'name'))) {
      def n = appDoc.importNode(e, true); clean(n, libPkg); appRoot.insertBefore(n, appApp) } }
  kids(root).findAll { it.tagName == 'application' }.each { a -> kids(a).each { e ->
    if (e.getAttributeNS(TOOLS_NS, 'node') == 'remove') return
    def nm = e.getAttributeNS(ANDROID_NS, 'name'); if (nm.startsWith('.')) nm = libPkg + nm
    def key = e.tagName + ':' + nm
    if (seen.add(key)) { def n = appDoc.importNode(e, true); clean(n, libPkg); appApp.appendChild(n); byKey[key] = n }
    else if (byKey[key] != null) { // same component declared by several AARs: merge their children (meta-data etc.)
      def have = kids(byKey[key]).collect { it.tagName + ':' + it.getAttributeNS(ANDROID_NS, 'name') } as Set
      kids(e).each { c -> if (have.add(c.tagName + ':' + c.getAttributeNS(ANDROID_NS, 'name'))) {
        def n = appDoc.importNode(c, true); clean(n, libPkg); byKey[key].appendChild(n) } }
    }
  } }
}
def mergedManifest = new File(robo, 'AndroidManifest.xml'); robo.mkdirs()
def tf = javax.xml.transform.TransformerFactory.newInstance().newTransformer()
tf.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, 'yes')
mergedManifest.withWriter('UTF-8') { w -> tf.transform(new javax.xml.transform.dom.DOMSource(appDoc), new javax.xml.transform.stream.StreamResult(w)) }
def mtext = mergedManifest.getText('UTF-8')
unsupportedAttrs.each { attr -> mtext = mtext.replaceAll(/\s+android:${attr}="[^"]*"/, '') }
mergedManifest.setText(mtext, 'UTF-8')

// ---- aapt: resources apk + R.java for the app; R.txt with the final ids ----
def manifest = mergedManifest
def appRes = new File(project.basedir, 'src/main/res')
def assets = new File(robo, 'assets'); assets.mkdirs()
def apk = new File(robo, 'resources.apk')
genR.deleteDir(); genR.mkdirs()
def cmd = [props['aapt.exe'], 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch',
           '-M', manifest.path, '-I', props['aapt.framework'], '-J', genR.path, '-F', apk.path, '-A', assets.path,
           '--output-text-symbols', robo.path]
if (appRes.isDirectory()) cmd += ['-S', appRes.path]
resDirs.each { cmd += ['-S', it.path] }
def p = cmd.execute()
def out = new StringBuffer(), err = new StringBuffer()
p.waitForProcessOutput(out, err)
if (p.exitValue() != 0) {
  new File(target, 'aapt-cmd.txt').text = cmd.join('\n')
  def msg = (err.toString() + out.toString()).readLines().findAll { !it.contains('skipping file') }.join('\n')
  throw new IllegalStateException("aapt failed (${p.exitValue()}), cmd in target/aapt-cmd.txt:\n${msg}".take(20000))
}

// ---- library R classes: for each AAR package, only the symbols of its R.txt, with the app's final ids
// (what AGP does; aapt's --extra-packages would write the full table into every package: 47 MB of Java here)
def ids = [:]   // "type name" -> [javaType, value]
new File(robo, 'R.txt').eachLine { l ->
  def m = l =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
  if (m.matches()) ids[m.group(2) + ' ' + m.group(3)] = [m.group(1), m.group(4)]
}
def byPkg = [:].withDefault { new LinkedHashSet() }
libs.findAll { it.r && it.pkg && it.pkg != appPackage }.each { l -> byPkg[l.pkg].addAll(new File(l.dir, 'R.txt').readLines()) }
def missing = 0
byPkg.each { pkg, lines ->
  def types = [:].withDefault { new StringBuilder() }
  lines.each { l ->
    def m = l =~ /^(int(?:\[\])?) (\w+) (\w+) /
    if (!m.find()) return
    def v = ids[m.group(2) + ' ' + m.group(3)]
    // stripped framework attr (e.g. ColorStateListItem_android_lStar): alias the app attr of the same name
    def alias = (m.group(2) == 'styleable') ? (m.group(3) =~ /^(.+)_android_(\w+)$/) : null
    if (v == null && alias?.matches()) v = ids['styleable ' + alias.group(1) + '_' + alias.group(2)]
    if (v == null) { missing++; log.warn("android.groovy: no resource for ${pkg}.R.${m.group(2)}.${m.group(3)}"); return }
    def val = v[0] == 'int[]' ? "new int[] ${v[1]}" : v[1]
    types[m.group(2)] << "    public static final ${v[0]} ${m.group(3)} = ${val};\n"
  }
  def src = new StringBuilder("package ${pkg};\n\npublic final class R {\n")
  types.each { t, body -> src << "  public static final class ${t} {\n${body}  }\n" }
  src << "}\n"
  def f = new File(genR, pkg.replace('.', '/') + '/R.java'); f.parentFile.mkdirs(); f.text = src.toString()
}
def extraPkgs = byPkg.keySet()
if (missing) log.warn("android.groovy: ${missing} library R.txt symbols have no resource (stripped attributes such as android:lStar); left out of the library R classes")
project.addCompileSourceRoot(genR.path)
// stand-ins for outside code that no registry here serves (stubs/, named in the README)
project.addCompileSourceRoot(new File(project.basedir, 'stubs').path)

// ---- Robolectric binary-resources config ----
def cfgDir = new File(project.build.testOutputDirectory, 'com/android/tools'); cfgDir.mkdirs()
new File(cfgDir, 'test_config.properties').withWriter('UTF-8') { w ->
  def pr = new Properties()
  pr['android_merged_manifest'] = manifest.absolutePath
  pr['android_resource_apk'] = apk.absolutePath
  pr['android_merged_assets'] = assets.absolutePath
  pr['android_custom_package'] = appPackage
  pr.store(w, 'generated by build/android.groovy')
}
log.info("android.groovy: aapt ok, R for ${extraPkgs.size() + 1} packages, ${System.currentTimeMillis() - t0} ms")
