/*
 * Builds a NetworkGraph from SNMP settings in two pooled phases. First, one DeviceDiscoverTask per
 * setting creates a NetworkDevice and reads its interfaces. Only after all of those finish does
 * the second phase start, in which one DeviceConnectionDiscoverTask per polled device runs every
 * selected provider against that device and the full list of polled devices. The per-task results
 * are then merged on the calling thread: duplicate neighbour devices and their ports are folded
 * together, links are de-duplicated, and neighbours outside the polled set are kept or dropped
 * according to exportNewDevices.
 */
package ru.cymebex.net.graph;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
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

/**
 * Строит граф сети используя указанный список опрашиваемых устройств.
 */
public class NetworkGraphBuilder {

	/**
	 * Provider classes whose ProtocolBinding value is among the requested protocols, kept in
	 * availableProviders order; a class without the annotation is never selected.
	 */
	private final Collection<Class<? extends AbstractNeighborshipProvider>> selectedProviders;

	/**
	 * Each class needs a public (NetworkDevice, Collection) constructor, since instantiateProvider
	 * looks it up by reflection.
	 */
	private static final Collection<Class<? extends AbstractNeighborshipProvider>> availableProviders = Arrays.asList(LLDPConnectionProvider.class, MNDPConnectionProvider.class);
	private final ExecutorService pool;
	/**
	 * When false, neighbours that were not polled, and every link touching them, are left out of
	 * the result.
	 */
	private final boolean exportNewDevices;
	private static final String LOG_CONTEXT = NetworkGraphBuilder.class.getSimpleName();

	/**
	 * If no available provider is bound to a requested protocol, the selection stays empty and the
	 * connection tasks find nothing.
	 */
	public NetworkGraphBuilder(int threadCount, List<DiscoverProtocol> protocols, boolean exportNewDevices) {
		this.exportNewDevices = exportNewDevices;
		if (protocols == null || protocols.size() == 0) {
			throw new IllegalStateException("At least one protocol have to be set");
		}
		if (threadCount <= 0) {
			throw new IllegalArgumentException("Count must be > 0");
		}
		//оставляю в списке только нужные провайдеры на основании аннотации
		selectedProviders = new ArrayList<>();
		for (Class<? extends AbstractNeighborshipProvider> providerClass : availableProviders) {
			ProtocolBinding binding = providerClass.getAnnotation(ProtocolBinding.class);
			if (binding != null) {
				if (protocols.contains(binding.value()))
					selectedProviders.add(providerClass);
			}
		}
		// Created after validation, so a rejected argument starts no threads.
		this.pool = Executors.newFixedThreadPool(threadCount);
	}

	public NetworkGraph buildForDevices(Collection<SNMPConnectionSettings> devices) {
		NetworkGraph graph = new NetworkGraph();

		//поиск устройств в сети
		Collection<NetworkDevice> discoveredDevices = discoverDevices(devices);
		// Phase one has fully finished here, which matters because every provider in phase two
		// gets this full list to resolve neighbours against.
		for (NetworkDevice device : discoveredDevices)
			graph.addDevice(device);

		//поиск связей в сети
		Tuple<Collection<Connection>, Collection<NetworkDevice>> result = discoverConnections(discoveredDevices);
		// Empty when exportNewDevices is false, since discoverConnections clears it.
		for (NetworkDevice device : result.getSecond())
			graph.addDevice(device);
		// addConnection applies its own duplicate check on top of the isSame pass in
		// discoverConnections.
		for (Connection connection : result.getFirst())
			graph.addConnection(connection);
		// The pool's threads end here, so a builder builds one graph.
		pool.shutdown();
		return graph;
	}

	private <T extends Runnable> void waitForCompletionOfTasks(Class<T> taskClass, Map<T, Future<?>> tasks) {
		// Polls once a second. A task that threw also counts as done; its exception is logged below,
		// not rethrown.
		while (!tasks.values().stream().allMatch(Future::isDone)) {
			SystemLogger.debug("Waiting for completion of " + tasks.values().stream().filter((future -> !future.isDone())).count() + " " + taskClass.getSimpleName(), LOG_CONTEXT);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// On interrupt, outstanding tasks are cancelled with interruption before the
				// exception is wrapped and thrown.
				for (Future<?> value : tasks.values())
					value.cancel(true);
				throw new RuntimeException(e);
			}
		}
		for (Future<?> future : tasks.values()) {
			try {
				// Returns at once, since every future is done.
				future.get();
			} catch (InterruptedException | ExecutionException e) {
				SystemLogger.error(taskClass.getSimpleName() + " failed", LOG_CONTEXT, e.getCause());
			}
		}
	}

	/**
	 * Matches by name first, then by MAC. An interface with an empty name and NullMac never
	 * matches, so it is always added as new. A port named "eth1" that is not found by name but
	 * shares a MAC with an existing port returns that port.
	 */
	private Interface findSameInterface(Collection<Interface> interfaces, Interface iface) {
		if (!iface.getName().isEmpty()) {
			Interface foundIf = interfaces.stream().filter(anInterface -> anInterface.getName().equals(iface.getName())).findFirst().orElse(null);
			if (foundIf != null)
				return foundIf;
		}
		if (!iface.getMac().equals(MacAddress.NullMac)) {
			return interfaces.stream().filter(anInterface -> anInterface.getMac().equals(iface.getMac())).findFirst().orElse(null);
		}
		return null;
	}

	private NetworkDevice findSameDevice(Collection<NetworkDevice> devices, NetworkDevice device) {
		if (!device.getSystemMacAddress().equals(MacAddress.NullMac)) {
			NetworkDevice foundDevice = devices.stream().filter(item -> item.getSystemMacAddress().equals(device.getSystemMacAddress())).findFirst().orElse(null);
			if (foundDevice != null) return foundDevice;
		}
		if (!device.getManagementAddress().equals("0.0.0.0")) {
			return devices.stream()
					       .filter((item) -> item.getManagementAddress().equals(device.getManagementAddress()) || item.getInterfaces().stream().anyMatch(anInterface -> anInterface.getAddresses().contains(device.getManagementAddress())))
					       .findFirst().orElse(null);
		}
		return null;
	}

	/*Ищет связи между указанными устройствами
	 *Отдельно опрашиваемые устройства дают данные о связях которые они увидели,
	 * однако в этих данных могут быть устройства, которые не участвуют в моем опросе.
	 * Поэтому обнаруженные устройства добавляются к списку, но в финальный граф попадают
	 * только те из них, которые выступают в роли подключений.
	 */
	private Tuple<Collection<Connection>, Collection<NetworkDevice>> discoverConnections(Collection<NetworkDevice> devices) {
		// Each task gets its own provider instances, but all tasks share the devices collection
		// and those devices' interface lists.
		HashMap<DeviceConnectionDiscoverTask, Future<?>> tasks = new HashMap<>();
		for (NetworkDevice device : devices) {
			DeviceConnectionDiscoverTask task = new DeviceConnectionDiscoverTask(device, instantiateProviders(device, devices));
			tasks.put(task, pool.submit(task));
		}
		waitForCompletionOfTasks(DeviceConnectionDiscoverTask.class, tasks);

		ArrayList<Connection> connections = new ArrayList<>();
		ArrayList<NetworkDevice> foundDevices = new ArrayList<>();

		//слияние данных об устройствах и интерфейсах, связях между ними
		for (DeviceConnectionDiscoverTask task : tasks.keySet()) {
			for (NetworkDevice foundDevice : task.getFoundDevices()) {
				// Compared only with neighbours already kept from earlier tasks or from this task,
				// not with the polled devices.
				NetworkDevice sameDevice = findSameDevice(foundDevices, foundDevice);
				if (sameDevice != null) {
					//устройство было обнаружено ранее, объединяем интерфейсы
					//находим обнаруженное ранее устройство
					for (Connection foundConnection : task.getFoundConnections()) {
						// Links of this task that point at the duplicate are moved to the kept
						// instance. Each link's remote port is either added to the kept device's
						// interfaces or replaced by the matching existing one, and the duplicate
						// instance is discarded.
						if (foundConnection.getRemote().equals(foundDevice)) {
							foundConnection.setRemote(sameDevice);
							Interface sameIface = findSameInterface(sameDevice.getInterfaces(), foundConnection.getRemotePort());
							if (sameIface == null) {
								//такого интерфейса еще не было на устройстве
								sameDevice.getInterfaces().add(foundConnection.getRemotePort());
							} else {
								//интерфейс был ранее найден, используем ранее обнаруженный (или новый, одно и то же)
								foundConnection.setRemotePort(sameIface);
							}
						}
					}
				} else {
					//самого первого обнаруженного устройства еще нет в списке, добавляем
					foundDevices.add(foundDevice);
				}
			}
			//Устройства разобрались, переключаемся на связи
			for (Connection foundConnection : task.getFoundConnections()) {
				// If A's task reports A:p1→B:p2 and B's task reports B:p2→A:p1 with equal devices
				// and ports, isSame matches them and only the first one merged is kept.
				boolean hasSame = connections.stream().anyMatch(connection -> connection.isSame(foundConnection));
				if (!hasSame) {
					connections.add(foundConnection);
				}
			}
		}
		// A link is dropped if either end is one of the kept neighbour devices, and the neighbour
		// list itself is then emptied.
		if (!exportNewDevices) {
			//фильтровать по списку изначальных устройств, чтоб лишнего не выгружать
			ArrayList<Connection> connectionsToRemove = new ArrayList<>();
			for (Connection connection : connections)
				if (foundDevices.contains(connection.getRemote()) || foundDevices.contains(connection.getLocal()))
					connectionsToRemove.add(connection);
			foundDevices.clear();
			connections.removeAll(connectionsToRemove);
		}

		return new Tuple<>(connections, foundDevices);
	}

	/*
	 * Ищет в сети устройства, которые удалось опросить с помощью переданных сетевых настроек
	 */
	private Collection<NetworkDevice> discoverDevices(Collection<SNMPConnectionSettings> devices) {
		// A task yields a null device, and is skipped, only when its run threw before the device
		// was created.
		HashMap<DeviceDiscoverTask, Future<?>> tasks = new HashMap<>();
		for (SNMPConnectionSettings settings : devices) {
			DeviceDiscoverTask task = new DeviceDiscoverTask(settings);
			tasks.put(task, pool.submit(task));
		}
		waitForCompletionOfTasks(DeviceDiscoverTask.class, tasks);
		ArrayList<NetworkDevice> result = new ArrayList<>();
		for (DeviceDiscoverTask task : tasks.keySet()) {
			if (task.getDevice() != null)
				result.add(task.getDevice());
		}
		return result;
	}

	/**
	 * Runs each provider for one device in order, calling configure before discover and collecting
	 * results in plain lists. The builder reads those lists only after waitForCompletionOfTasks
	 * has called get on the task's future, which makes the writes visible.
	 */
	private static class DeviceConnectionDiscoverTask implements Runnable {
		private final NetworkDevice device;
		private static final String LOG_CONTEXT = DeviceConnectionDiscoverTask.class.getSimpleName();

		public DeviceConnectionDiscoverTask(NetworkDevice device, Collection<NeighborshipProvider> providers) {
			this.device = device;
			this.providers = providers;
		}

		private final Collection<NeighborshipProvider> providers;

		public Collection<Connection> getFoundConnections() {
			return this.foundConnections;
		}

		public Collection<NetworkDevice> getFoundDevices() {
			return this.foundDevices;
		}

		private final Collection<Connection> foundConnections = new ArrayList<>();
		private final Collection<NetworkDevice> foundDevices = new ArrayList<>();

		@Override
		public void run() {
			// If a provider throws, later providers are skipped, but results already collected
			// stay and are still merged.
			for (NeighborshipProvider provider : providers) {
				SystemLogger.debug("Discovering neighbors of " + device.getManagementAddress() + " using provider " + provider.getClass().getSimpleName(), LOG_CONTEXT);
				provider.configure();
				//наполнение граф подключенных устройств
				Tuple<Collection<Connection>, Collection<NetworkDevice>> result = provider.discover();
				foundDevices.addAll(result.getSecond());
				foundConnections.addAll(result.getFirst());
			}

		}
	}

	/**
	 * Creates fresh instances for each device, in selectedProviders order.
	 */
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
		} catch (NoSuchMethodException | InvocationTargetException | InstantiationException |
		         IllegalAccessException e) {
			// Thrown on the calling thread while discoverConnections is submitting tasks, which
			// ends the build.
			throw new RuntimeException("Failed to instantiate provider " + providerClass.getSimpleName(), e);
		}
	}

	/**
	 * Polls one SNMP setting into a NetworkDevice whose context keeps that setting.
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
			//создаем экземпляр найденного устройства
			String managementAddress = settings.toTarget().getAddress().toString().split(Pattern.quote("/"))[0];
			// The device and its context are set before its interfaces are read, so if reading throws,
			// the partly filled device is still returned and included, and its neighbours are read.
			device = new NetworkDevice(managementAddress);
			DeviceContext context = new DeviceContext();
			context.setConnectionSettings(settings);
			device.setContext(context);
			//читаю интерфейсы
			SystemLogger.debug("Reading interfaces of " + device.getManagementAddress(), LOG_CONTEXT);
			DeviceInfoReader infoReader = new DeviceInfoReader(settings);
			infoReader.configureDevice(device);
		}
	}


}
