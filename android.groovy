// Build step for Maven (run by gmavenplus in generate-sources): Maven knows nothing of Android
// libraries, so this unzips each AAR, puts its classes.jar on the compile and test class paths,
// merges the libraries' manifests into the app's, and compiles the app's and the libraries'
// resources with Debian's aapt into the resource APK and the R classes that Robolectric reads.
import groovy.xml.XmlSlurper
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def framework = '/usr/share/android-framework-res/framework-res.apk'
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.language = 'java'

def unzip = { File zip, File dest ->
    def zf = new ZipFile(zip)
    zf.entries().each { e ->
        def out = new File(dest, e.name)
        if (e.directory) { out.mkdirs(); return }
        out.parentFile.mkdirs()
        out.withOutputStream { os -> os << zf.getInputStream(e) }
    }
    zf.close()
}

def resDirs = []
def packages = []
def libraryManifests = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aars/${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) {
        unzip(a.file, dir)
        // aapt v1 with the API 29 framework can't read some newer library resources.
        if (new File(dir, 'res').directory) new File(dir, 'res').eachFileRecurse { f ->
            if (!f.name.endsWith('.xml')) return
            def text = f.getText('UTF-8')
            def fixed = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                .replaceAll(/<item name="android:(lStar|windowSplashScreen\w*)">[^<]*<\/item>/, '')
                .replaceAll(/\s+android:lStar="[^"]*"/, '')
                .replaceAll(/<attr name="android:(lStar|windowSplashScreen\w*)"[^>]*\/>/, '')
            if (fixed != text) f.write(fixed, 'UTF-8')
        }
    }
    def jar = new File(dir, 'classes.jar')
    if (jar.exists()) {
        a.file = jar
        a.artifactHandler = handler
    }
    def res = new File(dir, 'res')
    if (res.directory && res.list().length > 0) resDirs << res
    def manifest = new XmlSlurper(false, false).parse(new File(dir, 'AndroidManifest.xml'))
    def rtxt = new File(dir, 'R.txt')
    if (rtxt.exists() && rtxt.length() > 0) packages << manifest.@package.text()
    libraryManifests << new File(dir, 'AndroidManifest.xml')
}

// A plain manifest merge: the libraries' application components join the app's.
def appManifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def appPackage = new XmlSlurper(false, false).parse(appManifest).@package.text()
def components = libraryManifests.collect { f ->
    def text = f.getText('UTF-8').replace('${applicationId}', appPackage).replaceAll(/\s+tools:\w+="[^"]*"/, '')
    def m = text =~ /(?s)<application[^>]*>(.*)<\/application>/
    m.find() ? m.group(1) : ''
}.join('\n')
def merged = new File(target, 'AndroidManifest.xml')
merged.parentFile.mkdirs()
merged.write(appManifest.getText('UTF-8').replaceFirst('</application>', java.util.regex.Matcher.quoteReplacement(components + '\n    </application>')), 'UTF-8')

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', merged.path, '-I', framework,
           '-S', new File(project.basedir, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['-F', new File(target, 'resources.ap_').path, '-J', rDir.path,
        '--extra-packages', packages.unique().findAll { it != appPackage }.join(':')]
def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def output = proc.inputStream.text
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + output)
// The app's own R.java (src/main/java) keeps the ids that public.xml pins; aapt's copy is dropped.
new File(rDir, appPackage.replace('.', '/') + '/R.java').delete()
project.addCompileSourceRoot(rDir.path)

def stubs = new File(project.basedir, 'stubs')
if (stubs.directory) project.addCompileSourceRoot(stubs.path)

// Robolectric reads the merged manifest and the resource APK through this file.
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${merged.path}\nandroid_resource_apk=${new File(target, 'resources.ap_').path}\nandroid_custom_package=${appPackage}\n"
