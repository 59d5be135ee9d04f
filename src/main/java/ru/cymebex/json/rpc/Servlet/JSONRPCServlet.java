/*
 * Serves two endpoints chosen by URI suffix: "/rpc" runs a JSON-RPC style call and "/rpc-api.js"
 * returns the generated JS API. The generated source, the class set fed to the generator and the
 * request handlers are static, so all servlet instances share them. Target instances, the error
 * event handler and the caster belong to one instance. addAnnotatedClass must be called before
 * generateJRPCApiFile, and the JS endpoint answers 425 until that runs. An RPC call parses the
 * body, resolves "Class::method" to an annotated public method and runs every handler. It then
 * casts named params to the argument types and invokes the method statically or on a registered
 * instance. The reply is the result or an error object whose code is also the HTTP status.
 */
package ru.cymebex.json.rpc.Servlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;

import ru.cymebex.java.utils.events.ConcurrentEventHandler;
import ru.cymebex.java.utils.events.EventHandler;
import ru.cymebex.json.convert.JSONCaster;
import ru.cymebex.json.convert.JSONCustomTypeConverter;
import ru.cymebex.json.rpc.Annotations.JRPCContext;
import ru.cymebex.json.rpc.Annotations.JRPCMethod;
import ru.cymebex.json.rpc.CodeGeneration.JSCodeGenerator;

public final class JSONRPCServlet extends HttpServlet {
    /**
     * Payload passed to error listeners; requestData is null for 400 and 500 errors because the
     * parsed body is out of scope there.
     */
    public final static class RequestErrorInfo{
        private final JSONObject requestData;
        private final HttpServletRequest request;
        private final Throwable error;

        public JSONObject getRequestData() {
            return requestData;
        }

        public HttpServletRequest getRequest() {
            return request;
        }

        public Throwable getError() {
            return error;
        }

        public RequestErrorInfo(JSONObject requestData, HttpServletRequest request, Throwable error){
            this.requestData = requestData;
            this.request = request;
            this.error = error;
        }
    }

    /**
     * Routing inside handleRequest depends only on URI suffixes, not on this pattern.
     */
    public final static String CONTEXT_PATH="/jsonrpc/*";
    /**
     * Static, so one generated source is shared by every servlet instance; null means not
     * generated yet.
     */
    private final static AtomicReference<String> cachedSource = new AtomicReference<>(null);
    private final static Set<Class<?>> annotatedClasses = Collections.synchronizedSet(new HashSet<>());
    /**
     * Handlers run in insertion order before every RPC invocation.
     */
    private final static Queue<RequestHandler> handlers = new ConcurrentLinkedQueue<>();

    /**
     * One target per class; registering again replaces the previous instance.
     */
    private final Map<Class<?>, Object> rpcTargets = new ConcurrentHashMap<>();
    private final EventHandler<RequestErrorInfo> errorHandler = new ConcurrentEventHandler<>();

    /**
     * Volatile so a replacement is seen by request threads; converters added earlier stay on the
     * old caster object.
     */
    private volatile JSONCaster caster = new JSONCaster();

    public EventHandler<RequestErrorInfo> getErrorHandler() {
        return errorHandler;
    }

    public JSONCaster getCaster(){
        return caster;
    }

    public void setCaster(JSONCaster caster){
        this.caster=caster;
    }

    /**
     * Generates the JS API source once; a second call throws.
     */
    public synchronized void generateJRPCApiFile(){
        // cachedSource is static, so generation from any instance blocks later calls on all of
        // them, and classes added afterwards never reach the JS.
        if (cachedSource.get()!=null){
            throw new IllegalStateException("Generated already");
        }
        try {
            JSCodeGenerator generator = new JSCodeGenerator(annotatedClasses);
            cachedSource.set(generator.toString());
        }
        catch (IOException ioe){
            throw new RuntimeException(ioe);
        }
    }

    /** Adds class to generator.
     */
    public void addAnnotatedClass(Class<?> cls){
        // Only affects the generated JS; RPC calls resolve classes by name whether or not they
        // were added.
        annotatedClasses.add(cls);
    }

    public void addRequestHandler(RequestHandler handler){
        handlers.add(handler);
    }

    /**
     * Registers the object on which non-static rpc methods of the class are called.<br>
     * The target class can have no more than one object.<br>
     * Static methods need no target object.
     * @param targetClass Target class for method caller
     * @param instance Target instance
     */
    public <T> void addTargetInstance(Class<T> targetClass, T instance){
        // Looked up by the exact class named in the request, so an instance registered under a
        // superclass does not serve a subclass name.
        rpcTargets.put(targetClass, instance);
    }

    /**
     * This is custom JSON type converter.
     * @param converter JSON type converter implementation
     * @param type Java type class
     * @param <T> Java type
     */
    public <T> void addCustomTypeConverter(Class<T> type, JSONCustomTypeConverter<T> converter){
        caster.addConverter(type, converter);
    }

    /**
     * This is custom JSON type converter.
     * @param converterClass converter implementation with a public no-argument constructor
     * @param <T> Converter generic type
     */
    @SuppressWarnings("unchecked")
    public <T> void addCustomTypeConverter(Class<? extends JSONCustomTypeConverter<T>> converterClass){
        // The type is taken from the directly implemented interface, else from the direct
        // superclass.
        Type converterType = Arrays.stream(converterClass.getGenericInterfaces())
                .filter(type -> type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == JSONCustomTypeConverter.class)
                .findFirst().orElse(converterClass.getGenericSuperclass());
        // For class C implements JSONCustomTypeConverter<LocalDate>, the first argument is
        // LocalDate, which becomes the converter key.
        Type[] typeArguments = ((ParameterizedType)converterType).getActualTypeArguments();
        if (typeArguments.length==0){
            throw new RuntimeException("Raw usage of generic interface");
        }
        JSONCustomTypeConverter<T> instance;
        try {
            // Needs a public no-argument constructor; reflective failures are wrapped unchecked.
            instance = converterClass.getConstructor().newInstance();
        } catch (InstantiationException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        caster.addConverter((Class<T>) typeArguments[0], instance);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        handleRequest(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        handleRequest(req, resp);
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        handleRequest(req, resp);
    }

    private void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {

        String uri = request.getRequestURI();
        // getRequestURI excludes the query string, so "/app/jsonrpc/rpc?x=1" still ends with
        // "/rpc".
        if (uri.endsWith("/rpc")) {
            handleJRPCRequest(request,response);
        }
        else if (uri.endsWith("/rpc-api.js")){
            handleJSResource(request,response);
        }
        else {
            // Any other path gets 404 with an empty body.
            response.setStatus(404);
        }
    }

    //Handle JS
    private void handleJSResource(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (cachedSource.get()==null){
            // 425 (Too Early) until generateJRPCApiFile has run.
            response.setStatus(425);
        }
        else {
            response.setStatus(200);
            response.setContentType("text/javascript");
            try(PrintWriter writer = response.getWriter()){
                writer.write(cachedSource.get());
            }
        }
    }

    /**
     * The HTTP status equals the JSON error code (400, 403, 404 or 500); id is -1 when the request
     * id could not be read.
     */
    private void setErrorResponse(int code, int id, String message, HttpServletResponse response)throws IOException{
        JSONObject data = new JSONObject();
        data.put("jsonrpc","2.0");
        data.put("id",id);
        JSONObject error = new JSONObject();
        error.put("code",code);
        error.put("message",message);
        data.put("error",error);
        
        response.setContentType("application/json; charset=utf-8");
        response.setStatus(code);

        try(PrintWriter writer = response.getWriter()){
            writer.print(data);
        }
    }

    private void setResponse(int id, Object result, HttpServletResponse response)throws IOException{
        JSONObject data = new JSONObject();
        data.put("jsonrpc","2.0");
        data.put("id",id);
        // The caster serializes the result, so custom converters apply to return values as well as
        // arguments.
        caster.putToJSONObject(data, "result", result);
        
        response.setContentType("application/json; charset=utf-8");
        response.setStatus(200);

        try(PrintWriter writer = response.getWriter()){
            writer.print(data);
        }
    }

    /**
     * Picks the first public annotated method with that name; overloads are not told apart, and
     * getMethods returns methods in no particular order.
     */
    private Method getMethodBySignature(Class<?> cls, String name) throws NoSuchMethodException {
        Method[] publicMethods = cls.getMethods();
        for(Method method : publicMethods){
            if (method.getName().equals(name) && method.isAnnotationPresent(JRPCMethod.class)){
                return method;
            }
        }
        throw new NoSuchMethodException("There is no method "+ cls.getName()+"::"+ name);
    }

    private Object invokeMethod(Class<?> cls, Method method, JRPCMethod meta, int requestId, JSONObject params, CallContext context) throws BadRequestException, InvocationTargetException, IllegalAccessException {
        boolean isStatic = Modifier.isStatic(method.getModifiers());
        String[] description = meta.description();
        Parameter[] parameters = method.getParameters();
        Object[] arguments = new Object[parameters.length];
        for(int i=0; i<parameters.length; i++){
            if (description == null){
                throw new RuntimeException("Argument description not found in method "+ cls.getName()+"::"+method.getName()+" annotation "+ JRPCMethod.class.getSimpleName());
            }
            Parameter parameter = parameters[i];
            if (parameter.isAnnotationPresent(JRPCContext.class)) {
                arguments[i] = context;
            }
            else{
                arguments[i]=caster.castValueFromJSONMap(params, description[i], parameter.getType());
            }
        }

        // Static methods ignore rpcTargets.
        if (isStatic){
            return method.invoke(null, arguments);
        }
        else if (!rpcTargets.containsKey(cls)){
            // A non-static method without a registered instance yields a 400 carrying the request
            // id.
            throw new BadRequestException(requestId,"The method was found, but there is no "+cls.getSimpleName()+" instance to call the method.");
        }
        else {
            Object instance = rpcTargets.get(cls);
            return method.invoke(instance,arguments);
        }
    }
    
    /**
     * Nested try blocks set the status: the inner catches give 404 or 403, the middle one 400 and
     * the outer one 500. Each error is also passed to errorHandler after the response is written.
     */
    private void handleJRPCRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            // A session is created if absent so that CallContext always has one.
            HttpSession session = request.getSession(true);
            try(ServletInputStream is = request.getInputStream()){
                JSONObject requestData = new JSONObject(new JSONTokener(is));
                for(String param : List.of("method","params","id")){
                    if (!requestData.has(param)){
                        // The id is not read yet, so -1 is reported.
                        throw new BadRequestException(-1,"Invalid request format. Field "+param+" is required!");
                    }
                }
                // "ru.app.Api::sum" splits into ["ru.app.Api", "sum"]; a name with no "::" or with
                // two of them fails the length check below.
                String[] methodName = requestData.getString("method").split(Pattern.quote("::"));
                JSONObject params = requestData.getJSONObject("params");
                // A non-numeric id or a non-object params throws a JSONException, which only the
                // outer catch takes, giving 500.
                int id = requestData.getInt("id");

                if (methodName.length!=2){
                    throw new BadRequestException(id,"Invalid method name format");
                }
                try {
                    // initialize=false, so static initializers do not run during lookup; the
                    // servlet's own class loader is used.
                    Class<?> foundClass = Class.forName(methodName[0], false, JSONRPCServlet.class.getClassLoader());
                    Method method = getMethodBySignature(foundClass, methodName[1]);
                    JRPCMethod meta = method.getAnnotation(JRPCMethod.class);
                    if (meta == null){
                        throw new SecurityException("Unable to execute method "+method.getName()+". Forbidden.");
                    }

                    CallContext context = new CallContext(session, request);
                    // Handlers run before invocation; a SecurityException thrown by one is
                    // answered with 403 and the method is not called.
                    for(RequestHandler handler : handlers){
                        handler.handleRequest(request, response, new MethodCall(foundClass, method, params, context));
                    }

                    // Exceptions from the invoked method arrive wrapped in
                    // InvocationTargetException and end in the outer 500 branch.
                    setResponse(id, invokeMethod(foundClass, method, meta, id, params, context), response);
                }
                catch (NoSuchMethodException | ClassNotFoundException nfe){
                    setErrorResponse(404,id,nfe.getMessage(),response);
                    errorHandler.invoke(new RequestErrorInfo(requestData, request, nfe));
                }
                catch (SecurityException se){
                    setErrorResponse(403,id,se.getMessage(),response);
                    errorHandler.invoke(new RequestErrorInfo(requestData, request, se));
                }
            }
            catch (BadRequestException bre) {
                setErrorResponse(400,bre.getRequestId(), bre.getMessage(),response);
                errorHandler.invoke(new RequestErrorInfo(null, request, bre));
            }
        }
        catch (Exception ex){
            setErrorResponse(500,-1,ex.getMessage(), response);
            // Listener failures here are rethrown unchecked because no outer catch remains.
            try {errorHandler.invoke(new RequestErrorInfo(null,request,ex));}
            catch (Exception e){ throw new RuntimeException(e);}
        }
    }

    /**
     * Carries the request id so that 400 replies can echo it.
     */
    private static final class BadRequestException extends ServletException{
        private final int requestId;

        public BadRequestException(int id, String message){
            super(message);
            requestId=id;
        }

        public int getRequestId(){
            return requestId;
        }
    }
}
