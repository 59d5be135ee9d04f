package ru.cymebex.net.graph;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import ru.cymebex.net.graph.LLDP.LLDPConnectionProvider;
import ru.cymebex.net.graph.MNDP.MNDPConnectionProvider;
import ru.cymebex.net.graph.util.DeviceInfoReader;
import ru.cymebex.net.graph.util.Tuple;
import ru.cymebex.snmp.tools.SNMPConnectionSettings;
import ru.cymebex.utils.logging.SystemLogger;

public class NetworkGraphBuilder {
    private final Collection<Class<? extends AbstractNeighborshipProvider>> selectedProviders;
    private final ExecutorService pool;
    private final boolean exportNewDevices;

    public NetworkGraphBuilder(int threadCount,List<DiscoverProtocol> protocols, boolean exportNewDevices) {
        this.exportNewDevices = exportNewDevices;
        if(protocols == null || protocols.size() ==0)
            throw new IllegalStateException("At least one protocol have to be set");
        if (threadCount <= 0)
            throw new IllegalArgumentException("Count must be > 0");
        //Находим доступные нам провайдеры на основе выбора протоколов
        selectedProviders = new ArrayList<>();
        for (Class<? extends AbstractNeighborshipProvider> providerClass : availableProviders) {
            ProtocolBinding binding = providerClass.getAnnotation(ProtocolBinding.class);
            if (binding != null && protocols.contains(binding.value())) {
                selectedProviders.add(providerClass);
            }
        }
        pool = Executors.newFixedThreadPool(threadCount);
    }

    public NetworkGraph buildForDevices(Collection<SNMPConnectionSettings> devices) {
        NetworkGraph graph = new NetworkGraph();
        Collection<NetworkDevice> discoveredDevices = discoverDevices(devices);
        //Сначала добавляем найденные нами устройства, так мы поучаем фактически идентификацию устройств по найденным подключениям + настроенным SNMP-подключением
        //SNMP-идентификация - надежнее, так как он возвращает гарантированное имя устройства, которое реально стоит в сетевом оборудовании.
        for (NetworkDevice device: discoveredDevices) {
            graph.addDevice(device);
        }
        //Дальше уже по SNMP читаем соседей этих устройств и добавляем новые найденные устройства и связи
        var result = discoverConnections(discoveredDevices);
        for (NetworkDevice device : result.getSecond()) graph.addDevice(device);
        for (Connection connection: result.getFirst()) {
            graph.addConnection(connection);
        }
        return graph;
    }

    private static final Collection<Class<? extends AbstractNeighborshipProvider>> availableProviders  =  Arrays.asList(LLDPConnectionProvider.class, MNDPConnectionProvider.class);

    private static final String LOG_CONTEXT = NetworkGraphBuilder.class.getSimpleName();

    /**
     * Ждем, пока все задания (задания в качестве ключа) будут завершены
     * @param taskClass класс задания для отладки
     * @param tasks набор пар Задание/Future для их опроса выполнения
     * @param <T> класс задания
     */
    private  <T extends Runnable> void waitForCompletionOfTasks(Class<T> taskClass, Map<T, Future<?>> tasks) {
        // Ждем заврешения всех задач
        while (!tasks.values().stream().allMatch(Future::isDone)){
            SystemLogger.debug("Waiting for completion of " + tasks.values().stream().filter(future -> !future.isDone()).count() + " " + taskClass.getSimpleName(), LOG_CONTEXT);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                //Если мы прервались - закрываем все задания и сбрасываем исключение для обработки
                for (Future<?> value : tasks.values()) {
                    value.cancel(true);
                }
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Ищем интерфейс в указанном списке интерфейсов который соответствует по имени или MAC-адресу заданному интерфейсу
     * @param interfaces список интерфейсов для поиска
     * @param iface интерфейс-шаблон для сравнения.
     * @return найденный интерфейс или null
     */
    private Interface findSameInterface(/*не-null*/ Collection<Interface> interfaces, Interface iface) {
        //Если в интерфейсе задано имя, тогда для начала ищем по имени
        if (!iface.getName().isEmpty()){
            Interface foundIf = interfaces.stream().filter(anInterface -> anInterface.getName().equals(iface.getName())).findFirst().orElse(null);
            if (foundIf != null) return foundIf;
        }
        if (!iface.getMac().equals(MacAddress.NullMac)){
            return interfaces.stream().filter(anInterface -> anInterface.getMac().equals(iface.getMac())).findFirst().orElse(null);
        }
        return null;
    }

    /**
     * Ищем устройство в коллекции зная его MAC или IP-адрес
     * @param devices коллекция для поиска
     * @param device представление устройства
     * @return тоже самое на чем назодимся или null
     */
    private NetworkDevice findSameDevice(/*не-null*/Collection<NetworkDevice> devices, NetworkDevice device) {
        //В абсолютном большинстве случаев у оборудования MAC есть и он уникальный, поэтому все упрощается
        //Но есть оборудование, которое не имеет MAC-адресс и соответственно для нас он бесполезен
        if (!device.getSystemMacAddress().equals(MacAddress.NullMac)) {
            NetworkDevice foundDevice = devices.stream().filter(item -> item.getSystemMacAddress().equals(device.getSystemMacAddress())).findFirst().orElse(null);
            if (foundDevice != null) return foundDevice;
        }
        //Тогда по адресу - искавт его в списке управляющих адросов и в адресах интерфейсов оборудования
        if (!device.getManagementAddress().equals("0.0.0.0")) {
            return devices.stream().filter(item -> item.getManagementAddress().equals(device.getManagementAddress()) ||
                    item.getInterfaces().stream().anyMatch(anInterface -> anInterface.getAddresses().contains(device.getManagementAddress()))).findFirst().orElse(null);
        }
        return null;
    }

    /**
     * Опрашиваем каждое устройство на наличие связности
     * @param devices коллекция для поиска
     * @return пара коллекция связей и увечный список устройств найденых или не найденных в исходном списке
     */
    private Tuple<Collection<Connection>, Collection<NetworkDevice>> discoverConnections(/*не-null*/Collection<NetworkDevice> devices) {
        //Создаем и запускаем задачи на опрос каждого устройства на наличие подключений, чтобы сделать это быстрее
        HashMap<DeviceConnectionDiscoverTask, Future<?>> tasks = new HashMap<>();
        for (NetworkDevice device: devices) {
            DeviceConnectionDiscoverTask task = new DeviceConnectionDiscoverTask(device, instantiateProviders(device, devices));
            tasks.put(task, pool.submit(task));
        }
        //Ожидаем выполнения всех задач
        waitForCompletionOfTasks(DeviceConnectionDiscoverTask.class, tasks);

        ArrayList<Connection> connections = new ArrayList<>();
        ArrayList<NetworkDevice> foundDevices = new ArrayList<>();
        //Формируем списки устройств и связей на новых устройствах
        for (DeviceConnectionDiscoverTask task : tasks.keySet()) {
            for (NetworkDevice foundDevice : task.getFoundDevices()) {
                //Попробуем найти устройство из списка найденных. Когда мы найдем устройство у нас на копилку будет два экземпляра одного и того же устройства, которые нужно смержить в одно
                NetworkDevice sameDevice = findSameDevice(foundDevices, foundDevice);
                if (sameDevice == null) foundDevices.add(foundDevice);
                else{
                    //Будем таким образом мержить устройство - все найденные подключения переправляем на уже известное устройство
                    for (Connection foundConnection : task.getFoundConnections()) {
                        if (foundConnection.getRemote().equals(foundDevice)) {
                            foundConnection.setRemote(sameDevice);
                            Interface sameIface = findSameInterface(sameDevice.getInterfaces(), foundConnection.getRemotePort());
                            if (sameIface == null){
                                //Если интерфейса нет, добавим его уже известному устройству
                                sameDevice.getInterfaces().add(foundConnection.getRemotePort());
                            } else{
                                //Установим найденный ранее интерфейс вместо того который получили в связи
                                foundConnection.setRemotePort(sameIface);
                            }
                        }
                    }
                }
            }
            //Проверяем, нет ли на копилке такой же связи, чтобы не добавить еще один ее экземпляр
            for (Connection foundConnection : task.getFoundConnections()) {
                boolean hasSame = connections.stream().anyMatch(connection -> connection.isSame(foundConnection));
                if (hasSame) continue;
                connections.add(foundConnection);
            }
        }
        if (!exportNewDevices){
            //Если новые устройства запрещены в списке обнаружения, тогда удаляем все связи новых устройств, и сами эти данные тоже
            ArrayList<Connection> connectionsToRemove = new ArrayList<>();
            for (Connection connection : connections) {
                if (foundDevices.contains(connection.getRemote()) || foundDevices.contains(connection.getLocal())) {
                    connectionsToRemove.add(connection);
                }
            }
            foundDevices.clear();
            connections.removeAll(connectionsToRemove);
        }
        return new Tuple<>(connections, foundDevices);
    }
    /**
     * Опрашиваем каждое устройство на наличие данных, необходимых ддля идентификации
     * @param devices коллекция для поиска
     * @return список найденых устройств
     */
    private Collection<NetworkDevice> discoverDevices(Collection<SNMPConnectionSettings> devices) {
        //Создаем и запускаем задачи на опрос каждого устройства, чтобы сделать это быстрее
        HashMap<DeviceDiscoverTask, Future<?>> tasks = new HashMap<>();
        for (SNMPConnectionSettings settings: devices) {
            DeviceDiscoverTask task = new DeviceDiscoverTask(settings);
            tasks.put(task, pool.submit(task));
        }
        //Ожидаем выполнения всех задач
        waitForCompletionOfTasks(DeviceDiscoverTask.class, tasks);

        ArrayList<NetworkDevice> result = new ArrayList<>();
        //Формируем списки устройств
        for (DeviceDiscoverTask task : tasks.keySet()) {
            if (task.getDevice() != null) result.add(task.getDevice());
        }
        return result;
    }

    /**
     * Задание на опроса устройства на наличие подключений с разными протоколами автоматического обнаружения
     */
    private static class DeviceConnectionDiscoverTask implements Runnable {
        private final NetworkDevice device;
        private static final String LOG_CONTEXT = DeviceConnectionDiscoverTask.class.getSimpleName();
        private final Collection<NeighborshipProvider> providers;

        public DeviceConnectionDiscoverTask(/*не-null*/NetworkDevice device, /*не-null*/Collection<NeighborshipProvider> providers) {
            this.device = device;
            this.providers = providers;
        }

        private final Collection<Connection> foundConnections = new ArrayList<>();

        public Collection<Connection> getFoundConnections() {
            return foundConnections;
        }

        public Collection<NetworkDevice> getFoundDevices() {
            return foundDevices;
        }

        private final Collection<NetworkDevice> foundDevices = new ArrayList<>();

        @Override
        public void run() {
            for (NeighborshipProvider provider : providers) {
                SystemLogger.debug("Discovering neighbors of " + device.getManagementAddress() + " using provider " + provider.getClass().getSimpleName(), LOG_CONTEXT);
                provider.configure();
                var result = provider.discover();
                foundDevices.addAll(result.getSecond());
                foundConnections.addAll(result.getFirst());
            }
        }
    }

    private Collection<NeighborshipProvider> instantiateProviders(NetworkDevice device, Collection<NetworkDevice> devices) {
        ArrayList<NeighborshipProvider> providers = new ArrayList<>();
        for (Class<? extends AbstractNeighborshipProvider> providerClass : selectedProviders) {
            providers.add(instantiateProvider(providerClass, device, devices));
        }
        return providers;
    }

    private NeighborshipProvider instantiateProvider(Class<? extends AbstractNeighborshipProvider> providerClass, NetworkDevice device, Collection<NetworkDevice> devices) {
        try {
            Constructor<? extends AbstractNeighborshipProvider> constructor = providerClass.getConstructor(NetworkDevice.class, Collection.class);
            return constructor.newInstance(device, devices);
        } catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("Failed to instantiate provider " +  providerClass.getSimpleName(), e);
        }
    }

    /**
     * Задание на опрос устройства на наличие основных поляей/данных, необходимых для идентификации устройства
     */
    private static class DeviceDiscoverTask implements Runnable {
        private static final String LOG_CONTEXT = DeviceDiscoverTask.class.getSimpleName();
        private final SNMPConnectionSettings settings;
        private NetworkDevice device = null;

        public SNMPConnectionSettings getSettings() {
            return settings;
        }

        public DeviceDiscoverTask(SNMPConnectionSettings settings) {
            this.settings = settings;
        }

        public NetworkDevice getDevice() {
            return device;
        }

        @Override
        public void run() {
            //По идее в конфиге так и так должен быть указан правильный адрес, с того что предоставленно
            String managementAddress = settings.toTarget().getAddress().toString().split(Pattern.quote("/"))[0];

            device = new NetworkDevice(managementAddress);
            SystemLogger.debug("Reading interfaces of " + device.getManagementAddress(), LOG_CONTEXT);
            DeviceInfoReader infoReader = new DeviceInfoReader(settings);
            infoReader.configureDevice(device);

            DeviceContext context = new DeviceContext();
            context.setConnectionSettings(settings);
            device.setContext(context);
        }
    }
}
