// Stand-in for the host (Atlassian Bamboo and its plug-in system): starts Bamboo with the plug-in, as Bamboo would.
package standin;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.seraph.config.SecurityConfigFactory;
import com.atlassian.spring.container.ContainerManager;
import com.opensymphony.xwork2.ActionContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.struts2.ServletActionContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Starts the BelvoLix ID server stand-in, opens the database, creates the host services, reads
 * atlassian-plugin.xml and does with it what Bamboo's plug-in system does: builds the components,
 * servlets and filters by constructor autowiring, mounts them, serves the web resources, shows the
 * web-items and publishes PluginEnabledEvent. {@link BambooPages} serves Bamboo's own pages.
 */
public class BambooStandIn {

	private static final Logger logger = LoggerFactory.getLogger(BambooStandIn.class);

	/** The filter locations, in the order Bamboo's filter chain passes them. */
	private static final List<String> LOCATIONS = Arrays.asList("before-login", "before-decoration", "before-dispatch");

	private final Map<Class<?>, Object> imports = new LinkedHashMap<>();
	private final List<Element> componentElements = new ArrayList<>();
	private final List<Object> components = new ArrayList<>();
	private final List<PluginFilter> filters = new ArrayList<>();
	private final List<WebItem> webItems = new ArrayList<>();
	private final Map<String, String> resources = new HashMap<>();

	private IdServerStandIn idServer;
	private HostDatabase database;
	private Server server;
	private String baseUrl;

	final HostDirectory directory;
	final HostMailServer mailServer = new HostMailServer();
	final HostBamboo.PermissionManager permissionManager;
	private I18nResolver i18nResolver;

	private BambooStandIn() throws IOException {
		directory = new HostDirectory(Paths.get("stubs/users.txt"));
		permissionManager = new HostBamboo.PermissionManager(directory);
	}

	/** Starts on the ports of the system properties standin.port and standin.idserver.port, with the database in standin-data/. */
	public static void main(String[] args) throws Exception {
		BambooStandIn standIn = start(Integer.getInteger("standin.port", 8080), Integer.getInteger("standin.idserver.port", 8090), false);
		standIn.server.join();
	}

	/**
	 * Starts the host with the plug-in enabled (port 0 = a free port; inMemory: a fresh in-memory
	 * database instead of standin-data/).
	 */
	public static BambooStandIn start(int port, int idServerPort, boolean inMemory) throws Exception {
		BambooStandIn standIn = new BambooStandIn();
		standIn.run(port, idServerPort, inMemory);
		return standIn;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getIdServerUrl() {
		return idServer.getBaseUrl();
	}

	/**
	 * @return the host service or plug-in component of this type, or null
	 */
	public <T> T getService(Class<T> type) {
		for (Object bean : imports.values()) {
			if (type.isInstance(bean)) {
				return type.cast(bean);
			}
		}
		for (Object bean : components) {
			if (type.isInstance(bean)) {
				return type.cast(bean);
			}
		}
		return null;
	}

	/** Disables the plug-in and stops both servers and the database. */
	public void stop() throws Exception {
		// Only components that implement DisposableBean are torn down, and no PluginDisabledEvent
		// is published. The plug-in system, by contrast, publishes that event when it disables a
		// plug-in.
		for (Object component : components) {
			if (component instanceof DisposableBean) {
				((DisposableBean) component).destroy();
			}
		}
		server.stop();
		idServer.stop();
		database.close();
	}

	private void run(int port, int idServerPort, boolean inMemory) throws Exception {
		idServer = IdServerStandIn.start(idServerPort);
		System.setProperty("belvolix.default.idserver.url", idServer.getBaseUrl());

		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		connector.open();
		baseUrl = "http://localhost:" + connector.getLocalPort();

		Element descriptor;
		try (InputStream in = BambooStandIn.class.getResourceAsStream("/atlassian-plugin.xml")) {
			descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
		String pluginKey = descriptor.getAttribute("key");
		String version = child(child(descriptor, "plugin-info"), "version").getTextContent().trim();

		database = new HostDatabase(inMemory);
		HostActiveObjects activeObjects = new HostActiveObjects(database);
		List<Class<?>> entities = new ArrayList<>();
		for (Element ao : children(descriptor, "ao")) {
			for (Element entity : children(ao, "entity")) {
				entities.add(Class.forName(entity.getTextContent().trim()));
			}
		}
		activeObjects.migrate(entities.toArray(new Class<?>[0]));

		// the host services
		String i18nLocation = null;
		for (Element resource : children(descriptor, "resource")) {
			if ("i18n".equals(resource.getAttribute("type"))) {
				i18nLocation = resource.getAttribute("location");
			}
		}
		i18nResolver = new HostI18nResolver(i18nLocation);
		HostSeraph seraph = new HostSeraph(directory);
		SecurityConfigFactory.setSecurityConfig(seraph);
		HostEventPublisher eventPublisher = new HostEventPublisher();
		HostPluginAccessor pluginAccessor = new HostPluginAccessor(pluginKey, version);
		ContainerManager.register("administrationConfiguration", new HostBamboo.AdministrationConfig(baseUrl));
		ContainerManager.register("imageCaptchaService", new HostBamboo.CaptchaService());
		List<Object> services = Arrays.asList(activeObjects, new HostPluginSettings(database), i18nResolver,
				new HostTemplateRenderer(), directory, new HostBamboo.UserManager(directory), permissionManager,
				new HostBamboo.AuthenticationContext(), new HostBamboo.AuditLog(), mailServer, eventPublisher,
				pluginAccessor, new HostSal.SessionUserManager(), new HostSal.BaseUrlProperties(baseUrl),
				new WebResourceManager() {
				});
		for (Element componentImport : children(descriptor, "component-import")) {
			Class<?> type = Class.forName(componentImport.getAttribute("interface"));
			Object service = services.stream().filter(type::isInstance).findFirst()
					.orElseThrow(() -> new IllegalStateException("The host has no " + type.getName()));
			imports.put(type, service);
		}

		// the plug-in's components, in their order, each built before what needs it
		componentElements.addAll(children(descriptor, "component"));
		for (Element component : new ArrayList<>(componentElements)) {
			if (componentElements.contains(component)) {
				buildComponent(component);
			}
		}

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.setAttribute("seraph_config", seraph);
		context.addFilter(new FilterHolder(new HostFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
		for (Element servlet : children(descriptor, "servlet")) {
			ServletHolder holder = new ServletHolder(servlet.getAttribute("key"), (HttpServlet) autowire(Class.forName(servlet.getAttribute("class"))));
			for (Element pattern : children(servlet, "url-pattern")) {
				context.addServlet(holder, "/plugins/servlet" + pattern.getTextContent().trim());
			}
		}
		for (Element filter : children(descriptor, "servlet-filter")) {
			FilterHolder holder = new FilterHolder((Filter) autowire(Class.forName(filter.getAttribute("class"))));
			holder.setName(filter.getAttribute("key"));
			context.getServletHandler().addFilter(holder);
			String weight = filter.getAttribute("weight");
			filters.add(new PluginFilter(LOCATIONS.indexOf(filter.getAttribute("location")),
					weight.isEmpty() ? 100 : Integer.parseInt(weight), children(filter, "url-pattern"), holder));
		}
		// Seraph's security filter sits between the before-login and the before-decoration filters
		filters.add(new PluginFilter(1, Integer.MIN_VALUE, new ArrayList<>(), null));
		filters.sort(Comparator.comparingInt((PluginFilter f) -> f.location).thenComparingInt(f -> f.weight));

		for (Element webResource : children(descriptor, "web-resource")) {
			for (Element resource : children(webResource, "resource")) {
				resources.put(pluginKey + ":" + webResource.getAttribute("key") + "/" + resource.getAttribute("name"),
						resource.getAttribute("location"));
			}
		}
		context.addServlet(new ServletHolder(new ResourceServlet()), "/download/resources/*");
		for (Element item : children(descriptor, "web-item")) {
			Element conditionElement = child(item, "condition");
			Condition condition = null;
			if (conditionElement != null) {
				condition = (Condition) autowire(Class.forName(conditionElement.getAttribute("class")));
				// The condition always gets an empty map, so any param elements under the
				// condition in the descriptor are ignored. The plug-in system passes those params
				// to Condition.init.
				condition.init(new HashMap<String, String>());
			}
			String weight = item.getAttribute("weight");
			webItems.add(new WebItem(item.getAttribute("section"), weight.isEmpty() ? 100 : Integer.parseInt(weight),
					child(item, "label").getAttribute("key"), child(item, "link").getTextContent().trim(), condition));
		}
		webItems.sort(Comparator.comparingInt(item -> item.weight));
		context.addServlet(new ServletHolder(new BambooPages(this)), "/");

		server.setHandler(context);
		server.start();

		Plugin plugin = pluginAccessor.getPlugin(pluginKey);
		eventPublisher.publish(new PluginEnabledEvent(plugin));
		logger.info("Bamboo stand-in at " + baseUrl + " with " + pluginKey + " " + version + "; BelvoLix ID server stand-in at "
				+ idServer.getBaseUrl());
	}

	/**
	 * The web-items of the section whose condition passes for the request being served, as
	 * {label, link} pairs (links relative to the context path).
	 */
	List<String[]> webItems(String section) {
		List<String[]> links = new ArrayList<>();
		for (WebItem item : webItems) {
			if (item.section.equals(section) && (item.condition == null || item.condition.shouldDisplay(new HashMap<String, Object>()))) {
				links.add(new String[] { i18nResolver.getText(item.labelKey), item.link });
			}
		}
		return links;
	}

	private Object buildComponent(Element element) throws Exception {
		componentElements.remove(element);
		Object component = autowire(Class.forName(element.getAttribute("class")));
		if (component instanceof InitializingBean) {
			((InitializingBean) component).afterPropertiesSet();
		}
		components.add(component);
		return component;
	}

	/** Calls the constructor with the most parameters, each filled by type from the imported services and the components. */
	private Object autowire(Class<?> type) throws Exception {
		// Spring's constructor autowiring falls back to a constructor whose arguments it can
		// satisfy. This picks only the one with the most parameters, so a single parameter type
		// that resolve cannot fill ends the start with an IllegalStateException.
		Constructor<?> constructor = Arrays.stream(type.getConstructors()).max(Comparator.comparingInt(Constructor::getParameterCount))
				.orElseThrow(() -> new IllegalStateException(type.getName() + " has no public constructor"));
		Class<?>[] parameterTypes = constructor.getParameterTypes();
		Object[] arguments = new Object[parameterTypes.length];
		for (int i = 0; i < parameterTypes.length; i++) {
			arguments[i] = resolve(parameterTypes[i], type);
		}
		return constructor.newInstance(arguments);
	}

	private Object resolve(Class<?> type, Class<?> target) throws Exception {
		for (Map.Entry<Class<?>, Object> service : imports.entrySet()) {
			if (type.isAssignableFrom(service.getKey())) {
				return service.getValue();
			}
		}
		for (Object component : components) {
			if (type.isInstance(component)) {
				return component;
			}
		}
		for (Element element : componentElements) {
			Element exposed = child(element, "interface");
			if (type.isAssignableFrom(Class.forName(element.getAttribute("class")))
					|| (exposed != null && type.getName().equals(exposed.getTextContent().trim()))) {
				return buildComponent(element);
			}
		}
		throw new IllegalStateException("Nothing of type " + type.getName() + " for " + target.getName());
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element && nodes.item(i).getNodeName().equals(name)) {
				result.add((Element) nodes.item(i));
			}
		}
		return result;
	}

	private static Element child(Element parent, String name) {
		List<Element> elements = children(parent, name);
		return elements.isEmpty() ? null : elements.get(0);
	}

	/** A plug-in filter with its place in the chain; without a holder it is Seraph's security step. */
	private static final class PluginFilter {

		final int location;
		final int weight;
		final List<Pattern> patterns = new ArrayList<>();
		final FilterHolder holder;

		PluginFilter(int location, int weight, List<Element> urlPatterns, FilterHolder holder) {
			this.location = location;
			this.weight = weight;
			this.holder = holder;
			for (Element urlPattern : urlPatterns) {
				// the plug-in system's patterns: * matches any characters, ? one
				StringBuilder regex = new StringBuilder();
				for (char c : urlPattern.getTextContent().trim().toCharArray()) {
					regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
				}
				patterns.add(Pattern.compile(regex.toString()));
			}
		}
	}

	private static final class WebItem {

		final String section;
		final int weight;
		final String labelKey;
		final String link;
		final Condition condition;

		WebItem(String section, int weight, String labelKey, String link, Condition condition) {
			this.section = section;
			this.weight = weight;
			this.labelKey = labelKey;
			this.link = link;
			this.condition = condition;
		}
	}

	/**
	 * The outermost filter: makes the request the current one (host request context and Struts),
	 * then runs the plug-in filters whose url-pattern matches, in location and weight order, with
	 * Seraph's security step between the before-login and the before-decoration filters.
	 */
	private final class HostFilter implements Filter {

		public void init(FilterConfig filterConfig) {
		}

		public void destroy() {
		}

		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
			HttpServletRequest req = (HttpServletRequest) request;
			CurrentRequest.set(req);
			ActionContext.setContext(new ActionContext(new HashMap<String, Object>()));
			ServletActionContext.setRequest(req);
			try {
				String path = req.getRequestURI().substring(req.getContextPath().length());
				List<PluginFilter> matching = new ArrayList<>();
				for (PluginFilter filter : filters) {
					if (filter.holder == null || filter.patterns.stream().anyMatch(p -> p.matcher(path).matches())) {
						matching.add(filter);
					}
				}
				new FilterChain() {

					private int next;

					public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
						if (next == matching.size()) {
							chain.doFilter(request, response);
						} else {
							PluginFilter filter = matching.get(next++);
							if (filter.holder != null) {
								filter.holder.getFilter().doFilter(request, response, this);
							} else if (secure(path, (HttpServletRequest) request, (HttpServletResponse) response)) {
								doFilter(request, response);
							}
						}
					}
				}.doFilter(request, new XsrfCookieResponse(req, (HttpServletResponse) response));
			} finally {
				CurrentRequest.clear();
				ActionContext.setContext(null);
			}
		}

		/**
		 * Seraph's security step: the profile needs a logged-in user, /admin/ pages an
		 * administrator. An anonymous visitor goes to the login page.
		 *
		 * @return true if the request may go on
		 */
		private boolean secure(String path, HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// Two fixed path prefixes decide here. Seraph's security filter instead takes the
			// roles a path needs from its configured path service.
			if (!path.startsWith("/admin/") && !path.startsWith("/profile/")) {
				return true;
			}
			String username = SecurityConfigFactory.getInstance().getAuthenticator().getRemoteUser(req);
			if (username == null) {
				String destination = path + (req.getQueryString() == null ? "" : "?" + req.getQueryString());
				resp.sendRedirect(req.getContextPath() + "/userlogin.action?os_destination=" + URLEncoder.encode(destination, "UTF-8"));
				return false;
			}
			if (path.startsWith("/admin/") && !permissionManager.isAdmin(username) && !permissionManager.isSystemAdmin(username)) {
				resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Administrators only");
				return false;
			}
			return true;
		}
	}

	/**
	 * Bamboo's XSRF cookie "atlassian.xsrf.token": a token marked "|lin" while a user is logged in
	 * and "|lout" otherwise; a response sets a new one when the request's mark no longer fits.
	 */
	private static final class XsrfCookieResponse extends HttpServletResponseWrapper {

		private static final String COOKIE = "atlassian.xsrf.token";
		private final HttpServletRequest request;
		private boolean marked;

		XsrfCookieResponse(HttpServletRequest request, HttpServletResponse response) {
			super(response);
			this.request = request;
		}

		private void mark() {
			if (marked || isCommitted()) {
				return;
			}
			marked = true;
			String mark = SecurityConfigFactory.getInstance().getAuthenticator().getRemoteUser(request) == null ? "|lout" : "|lin";
			for (Cookie cookie : request.getCookies() == null ? new Cookie[0] : request.getCookies()) {
				if (cookie.getName().equals(COOKIE) && cookie.getValue().endsWith(mark)) {
					return;
				}
			}
			Cookie cookie = new Cookie(COOKIE, UUID.randomUUID() + mark);
			cookie.setPath("/");
			addCookie(cookie);
		}

		@Override
		public void sendRedirect(String location) throws IOException {
			mark();
			super.sendRedirect(location);
		}

		@Override
		public void sendError(int status, String message) throws IOException {
			mark();
			super.sendError(status, message);
		}

		@Override
		public void sendError(int status) throws IOException {
			mark();
			super.sendError(status);
		}

		@Override
		public PrintWriter getWriter() throws IOException {
			mark();
			return super.getWriter();
		}

		@Override
		public ServletOutputStream getOutputStream() throws IOException {
			mark();
			return super.getOutputStream();
		}
	}

	/** Serves the descriptor's web-resource files at /download/resources/<plugin key>:<key>/<name>. */
	private final class ResourceServlet extends HttpServlet {

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String location = req.getPathInfo() == null ? null : resources.get(req.getPathInfo().substring(1));
			InputStream in = location == null ? null : BambooStandIn.class.getResourceAsStream("/" + location);
			if (in == null) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			String mimeType = req.getServletContext().getMimeType(location);
			resp.setContentType(mimeType == null ? "application/octet-stream" : mimeType);
			try (InputStream input = in; OutputStream out = resp.getOutputStream()) {
				byte[] buffer = new byte[8192];
				for (int n; (n = input.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			}
		}
	}
}
