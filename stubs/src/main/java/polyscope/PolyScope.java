/*
 * Stand-in for PolyScope, the robot's UI that loads a URCap; not the real host. It opens the built
 * bundle with a class loader of its own, starts its Activator with a BundleContext that records the
 * registered services, installs and runs the daemon, builds each node's page from its HTML, and
 * routes the commands typed on standard input to the nodes' annotated fields and methods.
 * Usage: PolyScope <bundle jar or classes folder> <settings file> [software version, default 5.11]
 */
package polyscope;

import com.ur.urcap.api.contribution.DaemonContribution;
import com.ur.urcap.api.contribution.DaemonService;
import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.ProgramNodeService;
import com.ur.urcap.api.domain.SoftwareVersion;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.ui.component.BaseComponent;
import com.ur.urcap.api.ui.component.DivComponent;
import com.ur.urcap.api.ui.component.ImgComponent;
import com.ur.urcap.api.ui.component.InputButton;
import com.ur.urcap.api.ui.component.InputCheckBox;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.InputRadioButton;
import com.ur.urcap.api.ui.component.InputTextField;
import com.ur.urcap.api.ui.component.LabelComponent;
import com.ur.urcap.api.ui.component.SelectDropDownList;
import com.ur.urcap.api.ui.component.SelectEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.ProcessBuilder.Redirect;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class PolyScope {
	private static final String HELP = "Commands: installation | insert <title> | open <n> | reload | set <id> <text> | press <id>"
			+ " | select <id> <index> | show | script | quit";
	private static final Pattern ELEMENT = Pattern.compile("<(input|select|label|div|img)\\b([^>]*)>");
	private static final Map<String, Class<?>> KINDS = new HashMap<String, Class<?>>();
	static {
		KINDS.put("text", InputTextField.class);
		KINDS.put("button", InputButton.class);
		KINDS.put("radio", InputRadioButton.class);
		KINDS.put("checkbox", InputCheckBox.class);
		KINDS.put("select", SelectDropDownList.class);
		KINDS.put("label", LabelComponent.class);
		KINDS.put("div", DivComponent.class);
		KINDS.put("img", ImgComponent.class);
	}

	private final Path bundle, home;
	private final SoftwareVersion version;
	private final List<Object> services = new ArrayList<Object>();
	private final Daemon daemon = new Daemon();
	private final List<Page> nodes = new ArrayList<Page>();
	private Page installation, view;

	private final URCapAPI api = new URCapAPI() {
		@Override
		public SoftwareVersion getSoftwareVersion() {
			return version;
		}

		@Override
		public InstallationNodeContribution getInstallationNode(Class<?> installationType) {
			// The type argument is ignored: this stub returns its one installation node for any
			// class, where the URCap API gives the installation node of the requested type.
			return (InstallationNodeContribution) installation.node;
		}
	};

	/** A node with the components of its page and the handlers of their events. */
	private static class Page {
		final Object node;
		final String title;
		final Map<String, BaseComponent> components = new LinkedHashMap<String, BaseComponent>();
		final Map<String, List<Method>> handlers = new HashMap<String, List<Method>>();
		ProgramNodeService service;
		DataModel model;

		Page(Object node, String title) {
			this.node = node;
			this.title = title;
		}

		String title() {
			return node instanceof ProgramNodeContribution ? ((ProgramNodeContribution) node).getTitle() : title;
		}
	}

	/** Like a bundle's own class loader: only the API, OSGi and Java come from the host. */
	private static class BundleLoader extends URLClassLoader {
		BundleLoader(URL url) {
			super(new URL[] { url }, PolyScope.class.getClassLoader());
		}

		@Override
		protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			Class<?> loaded = findLoadedClass(name);
			if (loaded == null && !name.matches("(com\\.ur\\.urcap\\.api|org\\.osgi|java)\\..*")) {
				try {
					loaded = findClass(name);
				} catch (ClassNotFoundException e) {
					// not in the bundle: the host's
				}
			}
			return loaded != null ? loaded : super.loadClass(name, resolve);
		}
	}

	public PolyScope(File file, Properties settings, String softwareVersion) throws Exception {
		String[] numbers = softwareVersion.split("\\.");
		version = new SoftwareVersion(Integer.parseInt(numbers[0]), Integer.parseInt(numbers[1]));
		bundle = file.isDirectory() ? file.toPath() : FileSystems.newFileSystem(file.toPath(), (ClassLoader) null).getPath("/");
		home = Files.createTempDirectory("polyscope");
		Manifest manifest = new Manifest(Files.newInputStream(bundle.resolve("META-INF/MANIFEST.MF")));
		Class<?> activator = new BundleLoader(file.toURI().toURL()).loadClass(manifest.getMainAttributes().getValue("Bundle-Activator"));
		((BundleActivator) activator.newInstance()).start((BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BundleContext.class }, (proxy, method, args) -> {
					// The context here records the service of each registerService call and
					// answers null to every call, where OSGi returns a ServiceRegistration; the
					// interface and properties passed are dropped, so services are told apart only
					// by instanceof.
					if (method.getName().equals("registerService")) {
						services.add(args[1]);
					}
					return null;
				}));
		for (Object service : services) {
			if (service instanceof DaemonService) {
				daemon.service = (DaemonService) service;
				daemon.service.init(daemon);
			}
		}
		DataModel model = new DataModel();
		for (String key : settings.stringPropertyNames()) {
			String value = settings.getProperty(key);
			if (value.equals("true") || value.equals("false")) {
				model.set(key, Boolean.parseBoolean(value));
			} else {
				model.set(key, value);
			}
		}
		for (Object service : services) {
			if (service instanceof InstallationNodeService) {
				InstallationNodeService node = (InstallationNodeService) service;
				installation = page(node.createInstallationNode(api, model), node.getTitle(), node.getHTML());
			}
		}
	}

	private static String attribute(String attributes, String name) {
		Matcher value = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(attributes);
		return value.find() ? value.group(1) : null;
	}

	private static String id(AnnotatedElement element) throws Exception {
		for (Annotation annotation : element.getAnnotations()) {
			if (annotation.annotationType().getName().startsWith("com.ur.urcap.api.ui.annotation.")) {
				return (String) annotation.annotationType().getMethod("id").invoke(annotation);
			}
		}
		return null;
	}

	/** Builds the components of the node's page and joins them to its annotated fields and methods. */
	private Page page(Object node, String title, InputStream html) throws Exception {
		Page page = new Page(node, title);
		Map<String, List<InputRadioButton>> groups = new HashMap<String, List<InputRadioButton>>();
		Matcher element = ELEMENT.matcher(new Scanner(html, "UTF-8").useDelimiter("\\A").next());
		while (element.find()) {
			String attributes = element.group(2), id = attribute(attributes, "id");
			Class<?> kind = KINDS.get(element.group(1).equals("input") ? attribute(attributes, "type") : element.group(1));
			if (id != null && kind != null) {
				BaseComponent component = (BaseComponent) kind.newInstance();
				if (component instanceof InputRadioButton) {
					((InputRadioButton) component).joinGroup(groups.computeIfAbsent(attribute(attributes, "name"), name -> new ArrayList<InputRadioButton>()));
				}
				page.components.put(id, component);
			}
		}
		for (Field field : node.getClass().getDeclaredFields()) {
			String id = id(field);
			if (id != null) {
				if (!field.getType().isInstance(page.components.get(id))) {
					throw new IllegalStateException("The page of " + title + " has no " + field.getType().getSimpleName() + " with id \"" + id + "\"");
				}
				field.setAccessible(true);
				field.set(node, page.components.get(id));
			}
		}
		for (Method method : node.getClass().getDeclaredMethods()) {
			String id = id(method);
			if (id != null) {
				method.setAccessible(true);
				page.handlers.computeIfAbsent(id, key -> new ArrayList<Method>()).add(method);
			}
		}
		return page;
	}

	/** Runs one typed command; answers false for quit. */
	public boolean run(String line) throws Exception {
		String[] words = line.trim().split("\\s+", 3);
		String rest = line.trim().substring(words[0].length()).trim();
		switch (words[0]) {
		case "installation":
			open(installation);
			break;
		case "insert":
			insert(rest);
			break;
		case "open":
			open(nodes.get(Integer.parseInt(rest) - 1));
			break;
		case "reload":
			reload();
			break;
		case "set":
			component(words[1]).setText(words.length > 2 ? words[2] : "");
			fire(words[1], new InputEvent(InputEvent.EventType.ON_CHANGE));
			break;
		case "press":
			press(words[1]);
			break;
		case "select":
			((SelectDropDownList) component(words[1])).selectItemAtIndex(Integer.parseInt(words[2]));
			fire(words[1], new SelectEvent(SelectEvent.EventType.ON_SELECT));
			break;
		case "show":
			for (int i = 0; i < nodes.size(); i++) {
				System.out.println("Program node " + (i + 1) + ": " + nodes.get(i).title());
			}
			if (view != null) {
				System.out.println("Open: " + title());
				for (Map.Entry<String, BaseComponent> component : view.components.entrySet()) {
					System.out.println("  " + component.getKey() + ": " + component.getValue());
				}
			}
			break;
		case "script":
			System.out.print(script());
			break;
		case "quit":
			return false;
		default:
			System.out.println(HELP);
		}
		return true;
	}

	private void insert(String title) throws Exception {
		for (Object service : services) {
			if (service instanceof ProgramNodeService && ((ProgramNodeService) service).getTitle().equals(title)) {
				nodes.add(create((ProgramNodeService) service, new DataModel()));
				System.out.println("Inserted program node " + nodes.size());
				open(nodes.get(nodes.size() - 1));
				return;
			}
		}
		throw new IllegalArgumentException("No program node is titled \"" + title + "\"");
	}

	private Page create(ProgramNodeService service, DataModel model) throws Exception {
		Page page = page(service.createNode(api, model), service.getTitle(), service.getHTML());
		page.service = service;
		page.model = model;
		return page;
	}

	/** Like loading the saved program again: each program node is created anew on its data model, and no screen is open. */
	private void reload() throws Exception {
		closeView();
		for (int i = 0; i < nodes.size(); i++) {
			nodes.set(i, create(nodes.get(i).service, nodes.get(i).model));
		}
		System.out.println("Reloaded the program");
	}

	private void open(Page page) throws Exception {
		closeView();
		view = page;
		page.node.getClass().getMethod("openView").invoke(page.node);
		System.out.println("Opened " + page.title());
	}

	/** The user's press: a radio button fires first to the buttons of its group that it deselects. */
	private void press(String id) throws Exception {
		BaseComponent component = component(id);
		if (!component.isEnabled()) {
			System.out.println(id + " is disabled");
			return;
		}
		if (component instanceof InputRadioButton) {
			List<InputRadioButton> group = ((InputRadioButton) component).getGroup();
			List<String> deselected = new ArrayList<String>();
			for (Map.Entry<String, BaseComponent> other : view.components.entrySet()) {
				if (other.getValue() != component && group.contains(other.getValue()) && ((InputRadioButton) other.getValue()).isSelected()) {
					deselected.add(other.getKey());
				}
			}
			((InputRadioButton) component).setSelected();
			for (String other : deselected) {
				fire(other, new InputEvent(InputEvent.EventType.ON_CHANGE));
			}
		} else if (component instanceof InputCheckBox) {
			((InputCheckBox) component).setSelected(!((InputCheckBox) component).isSelected());
		}
		fire(id, new InputEvent(InputEvent.EventType.ON_CHANGE));
	}

	private void fire(String id, Object event) throws Exception {
		for (Method handler : view.handlers.getOrDefault(id, Collections.<Method>emptyList())) {
			handler.invoke(view.node, event);
		}
	}

	/** The component with this id on the open screen. */
	public BaseComponent component(String id) {
		if (view == null || !view.components.containsKey(id)) {
			throw new IllegalArgumentException("No element \"" + id + "\" on the open screen");
		}
		return view.components.get(id);
	}

	/** The title of the open screen. */
	public String title() {
		return view.title();
	}

	/** The program: the installation's preamble, then each node's script in order. */
	public String script() {
		ScriptWriter writer = new ScriptWriter();
		((InstallationNodeContribution) installation.node).generateScript(writer);
		for (Page node : nodes) {
			((ProgramNodeContribution) node.node).generateScript(writer);
		}
		return writer.toString();
	}

	private void closeView() throws Exception {
		if (view != null) {
			view.node.getClass().getMethod("closeView").invoke(view.node);
			view = null;
		}
	}

	/**
	 * Closes the view, stops the daemon and deletes the temporary home, but never calls the
	 * activator's stop, which an OSGi framework calls when the bundle stops.
	 */
	public void quit() throws Exception {
		closeView();
		daemon.stop();
		try (Stream<Path> files = Files.walk(home)) {
			files.sorted(Collections.reverseOrder()).forEach(file -> file.toFile().delete());
		}
	}

	/** Installs the daemon's folder from the bundle and runs the installed copy of its executable. */
	private class Daemon implements DaemonContribution {
		private DaemonService service;
		private Process process;
		private boolean stopped;

		@Override
		public void installResource(URL url) {
			try (Stream<Path> files = Files.walk(bundle.resolve(url.getPath()))) {
				for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
					Path target = home.resolve(bundle.relativize(file).toString());
					Files.createDirectories(target.getParent());
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public void start() {
			if (getState() != State.RUNNING) {
				File executable = home.resolve(service.getExecutable().getPath()).toFile();
				executable.setExecutable(true);
				try {
					process = new ProcessBuilder(executable.getPath()).redirectOutput(Redirect.INHERIT).redirectError(Redirect.INHERIT).start();
					stopped = false;
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}

		@Override
		public void stop() {
			stopped = true;
			if (process != null) {
				process.destroy();
				try {
					process.waitFor();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}

		@Override
		public State getState() {
			return process == null || stopped ? State.STOPPED : process.isAlive() ? State.RUNNING : State.ERROR;
		}
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(args[1])) {
			settings.load(in);
		}
		PolyScope polyScope = new PolyScope(new File(args[0]), settings, args.length > 2 ? args[2] : "5.11");
		Runtime.getRuntime().addShutdownHook(new Thread(polyScope.daemon::stop));
		System.out.println(HELP);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			try {
				if (!polyScope.run(line)) {
					break;
				}
			} catch (Exception e) {
				System.out.println("Error: " + (e instanceof InvocationTargetException ? e.getCause() : e));
			}
		}
		polyScope.quit();
		System.exit(0);
	}
}
