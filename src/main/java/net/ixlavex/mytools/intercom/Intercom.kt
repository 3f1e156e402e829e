package net.ixlavex.mytools.intercom

/**
 * Зливає записи одного пристрою з різних транспортів в один рядок списку: коли онлайн обидва — береться локальний
 * (з позначкою bridge, якщо хоч один із них бриджем), інакше — той, що онлайн. Результат відсортований за іменем.
 */
fun mergePeers(all: Collection<Peer>): List<Peer> = all
    .fold(mutableMapOf<String, Peer>()) { seen, p ->
        val ex = seen[p.key]
        seen[p.key] = when {
            ex == null -> p
            ex.online && p.online -> {
                // Keeps the non-bridge entry as the local one; when both are bridged, the later
                // entry is taken.
                val local = if (!ex.bridge) ex else p
                val bridged = ex.bridge || p.bridge
                // A bridged choice is kept as is; otherwise it gets bridge = true if either side
                // had it.
                if (local.bridge) local else local.copy(bridge = bridged)
            }
            ex.online && !p.online -> ex
            !ex.online && p.online -> p
            else -> ex
        }
        seen
    }
    .values
    .sortedBy { it.name.lowercase() }    // стабільний алфавітний порядок — не стрибає при оновленні
